/*
 * The signed-in user's GUID and photos, as file URIs grouped in folders; a set GUID means signed
 * in.
 */
package com.solrovia.zoog.entity;

import java.util.ArrayList;

public class UserInfo {
    public String GUID;

    public ArrayList<Folder> images = new ArrayList<>();

    public boolean isLogined() {
        return GUID != null;
    }

    public static class Folder {
        public ArrayList<String> files = new ArrayList<>();
    }
}
