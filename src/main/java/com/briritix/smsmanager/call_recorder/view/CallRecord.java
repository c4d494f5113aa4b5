/*
 * One stored recording, filled from a call_record row by CallRecordListFragment.
 */
package com.briritix.smsmanager.call_recorder.view;

public class CallRecord {
    String fileName = "";
    String recordId = "";
    String phone = "";
    String type = "";
    String time = "";
    int readFlag = 0;
}
