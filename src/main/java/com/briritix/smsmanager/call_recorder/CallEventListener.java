/*
 * Callback that receives an event type string; CallRecordListFragment registers one to reload its
 * list.
 */
package com.briritix.smsmanager.call_recorder;

public interface CallEventListener {
    void onCallEvent(String eventType);
}
