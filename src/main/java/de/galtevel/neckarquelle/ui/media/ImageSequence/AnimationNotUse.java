/*
 * Declares an empty public class with no fields or methods.
 */
package de.galtevel.neckarquelle.ui.media.ImageSequence;

public class AnimationNotUse {}
