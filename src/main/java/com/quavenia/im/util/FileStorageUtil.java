/*
 * Lays out per-app, per-user media folders under the app's external files directory and hands them
 * out as File objects. Callers get the shared instance with getInstance and call initDirectory
 * with a Context, app key and user id. Only then do the getters return paths; before that they
 * return null. Each category lives at <external dir>/<appKey>/<userId>/<category>/, and the image
 * and video folders each hold a thumbnail subfolder.
 */
package com.quavenia.im.util;

import android.content.Context;

import java.io.File;

public class FileStorageUtil {
    public static final String VOICE_PATH = "voice";
    public static final String FILE_PATH = "file";
    public static final String IMAGE_PATH = "image";
    public static final String THUMBNAIL_PATH = "thumbnail";
    public static final String VIDEO_PATH = "video";
    private static final String SLASH = "/";
    /**
     * Created lazily by the first getInstance call and shared by all callers, so a later
     * initDirectory overwrites the paths in place.
     */
    private static FileStorageUtil instance;
    /**
     * Static, so the latest initDirectory call sets the root that every generate method uses.
     */
    private static String directoryPrefix;
    private File voicePath = null;

    private File imagePath = null;

    private File videoPath = null;

    private File filePath = null;

    private File rootPath = null;

    private File imageThumbnailPath = null;
    private File videoThumbnailPath = null;

    public static FileStorageUtil getInstance() {
        if (instance == null) {
            instance = new FileStorageUtil();
        }
        return instance;
    }

    /**
     * init directory.
     */
    public void initDirectory(Context appContext,String appKey,String userId) {
        // With no context nothing is rebuilt, and earlier paths or nulls stay as they were.
        if (appContext == null) {
            return;
        }
        // Ends in a slash so the generate methods can append appKey directly; e.g. a root of
        // /ext/files becomes /ext/files/.
        directoryPrefix = appContext.getExternalFilesDir("").getAbsolutePath() + SLASH;

        imagePath = generateImagePath(appContext,appKey,userId);
        if (!imagePath.exists()) {
            imagePath.mkdirs();
        }

        // Must run after imagePath is assigned, because generateImageThumbnailPath reads that
        // field; e.g. appKey k and userId u give .../k/u/image/thumbnail.
        imageThumbnailPath = generateImageThumbnailPath();
        if (!imageThumbnailPath.exists()) {
            imageThumbnailPath.mkdirs();
        }

        voicePath = generateVoicePath(appContext,appKey,userId);
        if (!voicePath.exists()) {
            voicePath.mkdirs();
        }

        videoPath = generateVideoPath(appContext,appKey,userId);
        if (!videoPath.exists()) {
            videoPath.mkdirs();
        }

        // Likewise depends on videoPath being assigned just above.
        videoThumbnailPath = generateVideoThumbnailPath();
        if (!videoThumbnailPath.exists()) {
            videoThumbnailPath.mkdirs();
        }

        filePath = generateFilePath(appContext,appKey,userId);
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
    }

    private File generateImagePath(Context appContext,String appKey,String userId) {
        // String concatenation turns a null appKey or userId into the literal segment null instead
        // of failing.
        String path = directoryPrefix +appKey+"/"+userId+ "/"+IMAGE_PATH+"/";
        return new File(path);
    }

    private File generateImageThumbnailPath() {
        return new File(imagePath, THUMBNAIL_PATH+"/");
    }

    private File generateVoicePath(Context appContext,String appKey,String userId) {
        String path = directoryPrefix +appKey+"/"+userId+ "/"+VOICE_PATH+"/";
        return new File(path);
    }

    private File generateVideoPath(Context appContext,String appKey,String userId) {
        String path = directoryPrefix +appKey+"/"+userId+ "/"+VIDEO_PATH+"/";
        return new File(path);
    }

    private File generateVideoThumbnailPath() {
        return new File(videoPath, THUMBNAIL_PATH+"/");
    }

    private File generateFilePath(Context appContext,String appKey,String userId) {
        String path = directoryPrefix +appKey+"/"+userId+ "/"+FILE_PATH+"/";
        return new File(path);
    }

    public File getVoiceFilePath() {
        return voicePath;
    }

    public File getImageFilePath() {
        return imagePath;
    }

    public File getImageThumbnailFilePath() {
        return imageThumbnailPath;
    }

    public File getVideoFilePath() {
        return videoPath;
    }

    public File getVideoThumbnailFilePath() {
        return videoThumbnailPath;
    }

    public File getOtherFilePath() {
        return filePath;
    }

}
