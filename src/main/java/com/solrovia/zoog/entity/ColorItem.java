/*
 * A product colour's name and code, filled by GetPropertiesTask.
 */
package com.solrovia.zoog.entity;

public class ColorItem {
    public String name;
    public String code;
}
