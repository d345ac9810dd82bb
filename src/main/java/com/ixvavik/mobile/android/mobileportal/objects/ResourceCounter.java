/*
 * Public tallies of videos, PDFs and questions; add() sums only the video and PDF counts of
 * another counter.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import java.util.HashSet;
import java.util.Set;

public class ResourceCounter {


    public int videos;
    public int pdfs;

    public int questions;
    public Set<Object> questionSet = new HashSet<>();


    public void add(ResourceCounter count) {
        videos += count.videos;
        pdfs  += count.pdfs;
    }
}
