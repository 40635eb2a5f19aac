package com.cynovik.sdk.core.model;

import com.cynovik.plist.util.PListDict;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The sponsor of a catalog item. No code reads its fields, so none are kept.
 */
public class Sponsor implements Serializable {
    private static final long serialVersionUID = 1L;

    public Sponsor(PListDict dict) {
    }

    public Sponsor(JSONObject json) {
    }
}
