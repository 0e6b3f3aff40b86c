/*
 * Holds one catalog entry in fields that Gson sets from JSON keys of the same names, so renaming a
 * field changes which key it reads; there are no setters. Being Serializable lets the whole object
 * travel in an intent extra.
 */
package com.morphlib.core.model;

import java.io.Serializable;

/**
 * One video template of the catalog (read with Gson from morphvideos-catalog.json), passed between
 * the screens as the "data" extra. Its files lie in StoragePaths' template folder under
 * folderName once the archive is unzipped: the video, the landmarks JSON, the frames folder and
 * the audio.
 */
public class VideoTemplate implements Serializable {

    /**
     * A key the JSON leaves out gives null, 0 or false in its field.
     */
    private String name;
    private String folderName;
    private String archiveName;
    private String previewFile;
    private String videoFile;
    private String landmarksFile;
    private String subFolder;
    private String audioName;
    /** The video's frames per second: one second of the video. */
    private int frameCount;
    private boolean paid;
    private boolean remote;

    public String getName() {
        return name;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getArchiveName() {
        return archiveName;
    }

    public String getPreviewFile() {
        return previewFile;
    }

    public String getVideoFile() {
        return videoFile;
    }

    public String getLandmarksFile() {
        return landmarksFile;
    }

    /** The folder of the video's frames, inside the template folder. */
    public String getSubFolder() {
        return subFolder;
    }

    /** The audio file inside the template folder; a template without sound does not hold it. */
    public String getAudioName() {
        return audioName;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public boolean isPaid() {
        return paid;
    }

    /** A remote template is downloaded from the template server; a local one is an asset zip. */
    public boolean isRemote() {
        return remote;
    }
}
