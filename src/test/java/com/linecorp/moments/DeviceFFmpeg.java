package com.linecorp.moments;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.linecorp.b612.android.ffmpeg.FFmpegHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the app's native FFmpeg library behind FFmpegHandler (its .so files can't be had here; the class is
 * instrumented, so its System.loadLibrary calls do nothing). ffmpegMain does the one command the app gives it, a
 * stream copy of an MP4 (`-i in -c:v copy ... -y out`), with the served mp4parser: the input's tracks written anew
 * as an MP4 with its index (moov) ahead of the samples.
 */
@Implements(FFmpegHandler.class)
public class DeviceFFmpeg {

    @Implementation
    protected void ffmpegMain(String[] args) throws Exception {
        List<String> command = Arrays.asList(args);
        FileDataSourceImpl input = new FileDataSourceImpl(command.get(command.indexOf("-i") + 1));
        try {
            Movie movie = MovieCreator.build(input);
            Container out = new DefaultMp4Builder().build(movie);
            try (FileOutputStream file = new FileOutputStream(command.get(command.size() - 1))) {
                out.writeContainer(file.getChannel());
            }
        } finally {
            input.close();
        }
    }
}
