/*
 * Receives the record or don't-record choice that CallRecorderNotificationReceiver forwards.
 */
package com.briritix.smsmanager.call_recorder;

public interface RecordChoiceListener {
    void onRecordSelected(boolean flagRecord);
}
