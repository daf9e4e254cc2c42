/*
 * Wraps a response body so that each read tells a listener three things: the running byte total,
 * the declared length, and whether the end was reached. Content type and length pass straight
 * through from the wrapped body.
 */
package com.garveto.upg;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * A response body that tells its listener how many bytes have been read so far.
 */
public class ProgressResponse extends ResponseBody {

    public interface ProgressResponseListener {
        void onResponseProgress(long bytesRead, long contentLength, boolean done);
    }

    private final ResponseBody body;
    private final ProgressResponseListener listener;
    private BufferedSource source;

    public ProgressResponse(ResponseBody body, ProgressResponseListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() throws IOException {
        // The counting source is built once, on the first call. A new ForwardingSource would start
        // again from totalBytesRead 0.
        if (source == null) {
            source = Okio.buffer(new ForwardingSource(body.source()) {
                long totalBytesRead = 0;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // super.read returns -1 at end of stream, and that is counted as zero. For
                    // example, reads of 100, then 50, then -1 report 100, 150 and 150, with done
                    // true only on the last.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    listener.onResponseProgress(totalBytesRead, body.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            });
        }
        return source;
    }
}
