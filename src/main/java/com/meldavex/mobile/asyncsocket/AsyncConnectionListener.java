package com.meldavex.mobile.asyncsocket;

/**
 * Callbacks arrive on the socket or reader threads, not the caller's.
 */
public interface AsyncConnectionListener {

	/**
    * Notification that the connection was opened.
    */
   void connectionOpened();

   /**
    * Notification that the connection was broken, possibly due to an exception.
    */
   void connectionBroken(Exception e);

}
