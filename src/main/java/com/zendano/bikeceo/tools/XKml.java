/*
 * Declares native KML routines from the "xkml" library, which is loaded when the class is first
 * initialised: creating a file, adding a track and interest points, reading them back and deleting
 * a point.
 */
package com.zendano.bikeceo.tools;

public class XKml {
    static {
        System.loadLibrary("xkml");
    }
    
    public native int CreateFile(String appDir, String kmlFilePath, String descript);
    public native int AddTrack(String kmlFilePath, String coordinates);
    public native int AddInterestPoint(String kmlFilePath, String strCoordinates, String descrip, String imageUrl);
    public native String GetTrack(String kmlFilePath);
    public native String GetInterestPoints(String kmlFilePath);
    public native int DelInterestPoint(String kmlFilePath, String strCoordinates);
}
