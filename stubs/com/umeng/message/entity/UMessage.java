// Stand-in for com.umeng.message.entity.UMessage of the Umeng push SDK (umsdk:push): one pushed message.
package com.umeng.message.entity;

public class UMessage {

    /** Body of a custom message (the app sends JSON in it). */
    public String custom;
    /** Notification style the server asked for. */
    public int builder_id;
}
