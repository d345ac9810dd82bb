/*
 * Groups portal resource nodes by kind into public lists that start empty, so callers can add to
 * any group without a null check.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import java.util.ArrayList;
import java.util.List;

public class ResourceHolder {
    public List<PortalItemResourceNode> texts = new ArrayList<>();
    public List<PortalItemResourceNode> htmls = new ArrayList<>();
    public List<PortalItemResourceNode> pdfs = new ArrayList<>();
    public List<PortalItemResourceNode> videos = new ArrayList<>();
    public List<PortalItemResourceNode> piecharts = new ArrayList<>();
    public List<PortalItemResourceNode> scorecards = new ArrayList<>();
    public List<PortalItemResourceNode> progressbars = new ArrayList<>();
    public List<PortalItemResourceNode> testconfigurations = new ArrayList<>();
}
