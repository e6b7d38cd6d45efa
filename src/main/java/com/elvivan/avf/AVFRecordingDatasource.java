/*
 * Bundles a video file, a record file and a preview file into one datasource. Both openReader and
 * openWriter build an AVFRecordingDataHandler over this object. Each opens the handler in its mode
 * before returning it, so callers always get a handler that is already open.
 */
package com.elvivan.avf;

import java.io.File;
import java.io.IOException;

public class AVFRecordingDatasource implements AVFDatasource
{
    private final File fVideoFile;
    private final File fRecordFile;
    private final File fPreviewFile;

    public AVFRecordingDatasource(File videoFile, File recordFile, File previewFile)
    {
        fVideoFile = videoFile;
        fRecordFile = recordFile;
        fPreviewFile = previewFile;
    }
    
    public File getVideoFile() { return fVideoFile; }
    public File getRecordFile() { return fRecordFile; }
    public File getPreviewFile() { return fPreviewFile; }
    
    /**
     * Removes the three files in turn. File.delete reports failure by returning false rather than
     * throwing, so every call runs even if an earlier one fails.
     */
    public void delete()
    {
        fVideoFile.delete();
        fRecordFile.delete();
        fPreviewFile.delete();
    }

    @Override
    public AVFReader openReader()
        throws IOException
    {
        AVFRecordingDataHandler handler = new AVFRecordingDataHandler(this);
        handler.openInReadMode();
        return handler;
    }

    @Override
    public AVFWriter openWriter()
        throws IOException
    {
        AVFRecordingDataHandler handler = new AVFRecordingDataHandler(this);
        handler.openInWriteMode();
        return handler;
    }
}
