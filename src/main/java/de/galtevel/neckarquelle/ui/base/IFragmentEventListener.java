package de.galtevel.neckarquelle.ui.base;

/**
 * Receives events from a fragment; an activity implementing it is picked up in onAttach.
 */
public interface IFragmentEventListener {

    void receiveEvent();
}
