package com.reyun.remote.config.info;

/**
 * One remote config parameter, one item of the response's data.params; the fields mirror its keys.
 */
public class RemoteConfigInfo {
    public String name;
    public Object value;
    /**
     * 1 group, 2 experiment.
     */
    public int source;
    public String entity_id;
    public String group_id;
    public String subject_value;
    public int data_status;
    public int status;
}
