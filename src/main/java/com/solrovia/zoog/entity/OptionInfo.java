/*
 * One product option's id and name, parsed by GetPropertiesTask.
 */
package com.solrovia.zoog.entity;

public class OptionInfo {
    public long id;
    public String name;
}
