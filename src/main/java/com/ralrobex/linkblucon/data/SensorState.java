/*
 * Mutable bean holding everything known about one sensor reading or note. That covers the
 * timestamp, glucose, trend rate and code, state and age values, raw value, index markers, sensor
 * start, device address, patch identifiers, firmware, and note metadata with deletion and post
 * flags. ReadingSummary and SensorSummary read it through the getters, and AppUtils.describeEntry
 * also receives it. No getter derives or converts anything, and no setter checks its input.
 */
package com.ralrobex.linkblucon.data;

public class SensorState {
    /**
     * Read by both summary classes. ReadingSummary formats it with SimpleDateFormat, which treats
     * the long as epoch milliseconds.
     */
    private long timestamp;
    private float glucose;
    private float trendRate;
    private int flags;
    private int trendCode;
    private int state;
    private int age;
    private float rawValue;
    private int lastIndex;
    /**
     * maxIndex is a String while lastIndex is an int, so a caller comparing them must parse
     * maxIndex first.
     */
    private String maxIndex;
    private long sensorStart;
    private String address;
    private String noteUuid;
    /**
     * patchUid and patchInfo are held as strings here, whereas LibreBroadcaster.sendData takes
     * byte arrays for values of the same names.
     */
    private String patchUid;
    private String patchInfo;
    private String firmware;
    /**
     * SensorSummary copies maxAge into its level field.
     */
    private int maxAge;
    /**
     * ReadingSummary copies noteType into its level field and passes it to
     * AppUtils.getNoteTypeLabel, while SensorSummary copies it into its minutes field.
     */
    private int noteType;
    /**
     * sensorData and note start as empty strings rather than null, so reading them before any set
     * returns empty text. ReadingSummary copies sensorData into its status field.
     */
    private String sensorData="";
    private String note="";
    private int noteId;
    /**
     * deleted and postStatus are plain ints with no constants defined here, and both read 0 until
     * set.
     */
    private int deleted;
    private int postStatus;
    private String patchName;

    public float getTrendRate() {
        return trendRate;
    }

    public float getRawValue() {
        return rawValue;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setNoteType(int noteType) {
        this.noteType = noteType;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public void setTrendCode(int trendCode) {
        this.trendCode = trendCode;
    }

    public void setGlucose(float glucose) {
        this.glucose = glucose;
    }

    public void setTrendRate(float trendRate) {
        this.trendRate = trendRate;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPatchUid(String patchUid) {
        this.patchUid = patchUid;
    }

    public void setPatchInfo(String patchInfo) {
        this.patchInfo = patchInfo;
    }

    public void setSensorStart(long sensorStart) {
        this.sensorStart = sensorStart;
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }

    public void setMaxIndex(String maxIndex) {
        this.maxIndex = maxIndex;
    }

    public void setRawValue(float rawValue) {
        this.rawValue = rawValue;
    }

    public void setSensorData(String sensorData) {
        this.sensorData = sensorData;
    }

    public int getTrendCode() {
        return trendCode;
    }

    public String getNote() {
        return note;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public int getAge() {
        return age;
    }

    public String getFirmware() {
        return firmware;
    }

    public int getNoteType() {
        return noteType;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public String getNoteUuid() {
        return noteUuid;
    }

    public String getSensorData() {
        return sensorData;
    }

    public String getPatchInfo() {
        return patchInfo;
    }

    public String getMaxIndex() {
        return maxIndex;
    }

    public int getState() {
        return state;
    }

    public float getGlucose() {
        return glucose;
    }

    public String getPatchUid() {
        return patchUid;
    }

    public long getSensorStart() {
        return sensorStart;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getAddress() {
        return address;
    }

    public int getFlags() {
        return flags;
    }

    public int getNoteId() {
        return noteId;
    }

    public void setNoteId(int noteId) {
        this.noteId = noteId;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public int getPostStatus() {
        return postStatus;
    }

    public void setPostStatus(int postStatus) {
        this.postStatus = postStatus;
    }

    public String getPatchName() {
        return patchName;
    }

    public void setPatchName(String patchName) {
        this.patchName = patchName;
    }
}
