/*
 * Defines the package's integer event codes, grouped by range. The 3000s cover manager lifecycle
 * and errors, and the 3100s cover channel errors and node membership. 3200 marks received data,
 * the 3300s cover file notification, chunk, completion and error, and 3400 marks network changes.
 * The class is abstract and holds only these constants.
 */
package com.samsung.magnet;

abstract class Event {
    public static final int MGR_STARTED                                 = 3000;
    public static final int MGR_STOPPED                                 = 3001;
    public static final int MGR_ERROR_UNEXPECTED_STOP                   = 3002;
    public static final int MGR_ERROR_INTERNAL                          = 3003;
    public static final int MGR_ERROR_CORE_CREATE_FAILED                = 3004;
    public static final int CHANNEL_ERROR_INTERNAL                      = 3100;
    public static final int NODE_JOINED                                 = 3101;
    public static final int NODE_LEFT                                   = 3102;
    public static final int DATA_RECEIVED                               = 3200;
    public static final int FILE_NOTIFIED                               = 3300;
    public static final int FILE_CHUNK_RECEIVED                         = 3301;
    public static final int FILE_RECEIVED                               = 3302;
    public static final int FILE_CHUNK_SENT                             = 3304;
    public static final int FILE_SENT                                   = 3305;
    public static final int FILE_ERROR_INTERNAL                         = 3306;
    public static final int NETWORK_CHANGED                             = 3400;

}
