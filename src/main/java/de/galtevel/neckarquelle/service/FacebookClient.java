package de.galtevel.neckarquelle.service;

/**
 * Layer as wrapper for the facebook sdk
 */
public class FacebookClient {

    /**
     * Created eagerly. isClientLoggedIn always returns false.
     */
    private static FacebookClient ourInstance = new FacebookClient();

    private FacebookClient() {

    }

    public static FacebookClient getInstance() {
        return ourInstance;
    }

    public boolean isClientLoggedIn() {
        return false;
    }
}
