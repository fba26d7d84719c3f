// Stands in for the native side of cn.sytalia.ezmediautils.EZMovieConvertor (libEZMediaUtils + FFmpeg):
// start() really writes seconds [from, to] of the input movie to the output file (MediaStub.cut).
package com.dravivia.stubs.media;

import cn.sytalia.ezmediautils.EZMovieConvertor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(EZMovieConvertor.class)
public class ShadowEZMovieConvertor {
    private String input;
    private String output;
    private float from;
    private float to;
    private volatile boolean cancelled;

    @Implementation
    protected static void __staticInitializer__() {} // skips System.loadLibrary

    @Implementation
    protected long doCreate() {
        return MediaStub.newHandle();
    }

    @Implementation
    protected void doDestory() {}

    @Implementation
    protected void setInputFile(String file) {
        input = file;
    }

    @Implementation
    protected void setOutputFile(String file) {
        output = file;
    }

    @Implementation
    protected void setTimeRange(float from, float to) {
        this.from = from;
        this.to = to;
    }

    @Implementation
    protected void cancel() {
        cancelled = true;
    }

    /** Blocks until done; ends with onComplete(0, ...) when the file was written, else onComplete(-1, why). */
    @Implementation
    protected void start(EZMovieConvertor.Listener listener) {
        String problem = null;
        try {
            if (input == null || output == null) {
                problem = "input or output file not set";
            } else if (!(to > from) || from < 0) {
                problem = "bad time range " + from + " - " + to;
            } else if (!new File(input).isFile()) {
                problem = "cannot read " + input;
            } else if (!cancelled) {
                listener.onProcess(0f);
                MediaStub.cut(input, output, from, to);
                if (new File(output).length() == 0) {
                    problem = "nothing written to " + output;
                }
            }
        } catch (Exception | LinkageError e) {
            problem = e.toString();
        }
        if (cancelled) {
            problem = "cancelled";
        }
        if (problem == null) {
            listener.onProcess(1f);
            listener.onComplete(0, "ok");
        } else {
            listener.onComplete(-1, problem);
        }
    }
}
