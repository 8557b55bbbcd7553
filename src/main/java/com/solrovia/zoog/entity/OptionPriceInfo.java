/*
 * A price for one option, linked by optionId, parsed by GetPropertiesTask.
 */
package com.solrovia.zoog.entity;

public class OptionPriceInfo {
    public long optionId;
    public String name;
    public double price;
}
