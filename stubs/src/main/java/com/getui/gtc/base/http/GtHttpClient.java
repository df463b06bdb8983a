/*
 * Stand-in for the GTC base SDK (the maker's code, not fetched): a plain-HTTP client that runs the client's
 * interceptors in order, then the request's crypt interceptor, then the call.
 */
package com.getui.gtc.base.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class GtHttpClient {

    private static final int TIMEOUT_MS = 10000;

    private final List<Interceptor> interceptors;

    private GtHttpClient(List<Interceptor> interceptors) {
        this.interceptors = interceptors;
    }

    public Call newCall(Request request) {
        return new Call(request);
    }

    public final class Call {
        private final Request request;

        Call(Request request) {
            this.request = request;
        }

        public Response execute() throws IOException {
            List<Interceptor> steps = new ArrayList<>(interceptors);
            if (request.cryptInterceptor != null) steps.add(request.cryptInterceptor);
            return new RealChain(steps, 0, request).proceed(request);
        }
    }

    private static final class RealChain implements Interceptor.Chain {
        private final List<Interceptor> steps;
        private final int index;
        private final Request request;

        RealChain(List<Interceptor> steps, int index, Request request) {
            this.steps = steps;
            this.index = index;
            this.request = request;
        }

        @Override
        public Request request() {
            return request;
        }

        @Override
        public Response proceed(Request request) throws IOException {
            if (index < steps.size()) {
                return steps.get(index).intercept(new RealChain(steps, index + 1, request));
            }
            return send(request);
        }
    }

    /** HTTP/1.1 over a socket, bound to the request's network when it has one. */
    private static Response send(Request request) throws IOException {
        URL url = new URL(request.url);
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        Socket socket = new Socket();
        try {
            if (request.network != null) request.network.bindSocket(socket);
            socket.connect(new InetSocketAddress(url.getHost(), port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            byte[] body = request.body != null ? request.body.content : new byte[0];
            StringBuilder head = new StringBuilder()
                    .append(request.method).append(' ').append(url.getFile().isEmpty() ? "/" : url.getFile()).append(" HTTP/1.1\r\n")
                    .append("Host: ").append(url.getAuthority()).append("\r\n")
                    .append("Connection: close\r\n")
                    .append("Content-Length: ").append(body.length).append("\r\n");
            if (request.body != null) head.append("Content-Type: ").append(request.body.contentType.value).append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
            // the server closes the connection after the answer: read it whole, then split the head off
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) answer.write(buffer, 0, n);
            String text = new String(answer.toByteArray(), StandardCharsets.ISO_8859_1);
            int split = text.indexOf("\r\n\r\n");
            if (!text.startsWith("HTTP/1.") || split < 0) throw new IOException("not an HTTP answer from " + url);
            int code = Integer.parseInt(text.substring(9, 12));
            byte[] content = text.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
            return new Response(code, new ResponseBody(content));
        } finally {
            socket.close();
        }
    }

    public static final class Builder {
        private final List<Interceptor> interceptors = new ArrayList<>();

        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public GtHttpClient build() {
            return new GtHttpClient(interceptors);
        }
    }
}
