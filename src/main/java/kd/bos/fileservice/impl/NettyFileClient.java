/*
 * Uploads one file over a raw Netty TCP connection using a simple length-prefixed frame and waits
 * for a single JSON reply. sendFile opens a fresh event loop group and connects, letting
 * FileSendHandler write the frame as soon as the channel becomes active. It then blocks until the
 * channel closes, which happens after the handler has read the reply or recorded an error. The
 * caller afterwards reads the result map from the same handler through getValue. The group and
 * connect future are kept in fields so that shutdown can release them.
 */
package kd.bos.fileservice.impl;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.handler.timeout.ReadTimeoutException;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.ResolveUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class NettyFileClient {
    private static Log log = LogFactory.getLog(NettyFileClient.class);
    private String host;
    private int port;
    private ChannelFuture future;
    private EventLoopGroup group;

    public NettyFileClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Splits at the first colon, so "files:9000" gives host "files" and port 9000. A missing colon
     * or one at position 0 is rejected, and a non-numeric port throws NumberFormatException.
     */
    public NettyFileClient(String url) {
        int index = url.indexOf(':');
        if (index <= 0) {
            throw new IllegalArgumentException("url format should be [ip:port], url :'" + url + "'");
        }
        this.host = url.substring(0, index);
        this.port = Integer.parseInt(url.substring(index + 1));
    }

    /**
     * Blocks twice, first until the connection is made and then until the channel is closed by the
     * handler, and shuts the group down in finally. The read timeout defaults to 60000 here,
     * unlike HttpFileClient's 10000.
     */
    public void sendFile(final FileSendHandler fileHander) throws InterruptedException {

        int connectTimeout = Integer.parseInt(System.getProperty("fileserver.client.connectTimeout", "5000"));
        int readTimeout = Integer.parseInt(System.getProperty("fileserver.client.readTimeout", "60000"));
        this.group = new NioEventLoopGroup();
        try {
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(group).channel(NioSocketChannel.class)
            .option(ChannelOption.TCP_NODELAY, true)
            .option(ChannelOption.SO_SNDBUF, 256 * 1024)
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeout)
            .handler(new ChannelInitializer<Channel>() {
                @Override
                protected void initChannel(Channel ch)  {
                    // NIO通道不支持SO_TIMEOUT：读写都停止readTimeout毫秒后按读超时报错并关闭连接
                    ch.pipeline().addLast(new IdleStateHandler(0, 0, readTimeout, TimeUnit.MILLISECONDS) {
                        @Override
                        protected void channelIdle(ChannelHandlerContext ctx, IdleStateEvent evt) {
                            ctx.fireExceptionCaught(ReadTimeoutException.INSTANCE);
                        }
                    }, fileHander);
                }
            });
            this.future = bootstrap.connect(host, port).sync();

            this.future.channel().closeFuture().sync();
        } finally {
            if(!group.isTerminated()) {
                group.shutdownGracefully();
            }
        }
    }

    /**
     * Shuts the event loop down if it is still running and drops the group and future references.
     * The channel is flushed and closed only when it is no longer active.
     */
    public void shutdown() {
        if (group != null && !group.isTerminated()) {
            group.shutdownGracefully();
        }
        group = null;
        if (future != null && !future.channel().isActive()) {
            future.channel().flush().close();
        }
        future = null;
    }

    /**
     * Holds the upload's input and arguments and collects the server reply. The latch lets
     * getValue wait for channelRead on another thread.
     */
    public static class FileSendHandler extends ChannelInboundHandlerAdapter {
        private InputStream in;
        private Map<String, String> argMap;
        private Map<String, String> value;
        private CountDownLatch latch = new CountDownLatch(1);

        public FileSendHandler(InputStream in, Map<String, String> argMap) {
            if (in == null) {
                throw new NullPointerException();
            }
            this.in = in;
            this.argMap = argMap;
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws IOException {
            int bodySize = this.in.available();

            String args = ResolveUtils.resolveJson(argMap);
            byte[] headers = args.getBytes(Charset.forName("utf-8"));
            int totalLen = bodySize + headers.length;

            int bufferSize = 4096;
            byte[] buffer = new byte[bufferSize];
            ByteBuf buf = Unpooled.wrappedBuffer(buffer);

            buf.clear();
            // The header frame goes into a 4096-byte wrapped array, so the two length ints plus
            // the JSON must fit in it.
            buf.writeInt(totalLen).writeInt(headers.length).writeBytes(headers);
            ctx.writeAndFlush(buf);

            int totalSend = 0;
            int writeBytes = 0;
            if (bodySize > 0) {
                if (bodySize > bufferSize) {
                    // Splits the body into 4096-byte chunks. For example, bodySize 10000 gives
                    // page 3: two full chunks and a last chunk of 10000 - 8192 = 1808 bytes.
                    int page = bodySize / bufferSize + 1;
                    int position = 0;
                    int len = bufferSize;
                    for (int i = 0; i < page; i++) {
                        buf = Unpooled.buffer(bufferSize);
                        buf.clear();
                        if (i != page - 1) {
                            writeBytes = buf.writeBytes(in, len);
                        } else {
                            // The last chunk sends only what remains after the earlier pages, so
                            // the total sent adds up to bodySize.
                            len = bodySize - position;
                            writeBytes = buf.writeBytes(in, len);
                        }
                        position += len;
                        totalSend += writeBytes;
                        ctx.writeAndFlush(buf);
                    }
                } else {
                    buf = Unpooled.buffer(bufferSize);
                    buf.clear();
                    writeBytes = buf.writeBytes(in, bodySize);
                    totalSend += writeBytes;
                    ctx.writeAndFlush(buf);
                }
            }
            StringBuilder msg = new StringBuilder();
            msg.append(" totalSend:").append(totalSend).append(", bodySize:").append(bodySize).append(", headSize:")
               .append(totalLen - bodySize);
            msg.insert(0, "file upload:fileName:" + argMap.get("fileName"));
            log.info(msg.toString());

        }

        void fetctBytes(InputStream in, byte[] bytes, int offset, int len) throws IOException {
            in.read(bytes, offset, len);
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws IOException {
            try {
                ByteBuf buf = (ByteBuf) msg;
                byte[] buffer = new byte[buf.readableBytes()];
                buf.readBytes(buffer);

                String body = new String(buffer, "UTF-8");
                value = ResolveUtils.resolveJson(body);
                ctx.close();
            } finally {
                // Counting down and releasing the buffer happen in finally, so a parse failure
                // still frees the message and wakes any waiter.
                latch.countDown();
                ReferenceCountUtil.release(msg);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws KDException {
            Map<String, String> value = new HashMap<String, String>();
            value.put("status", "error");
            value.put("description", getThrowableStackTraceMessage(cause));
            this.value = value;
            ctx.close();
        }

        private String getThrowableStackTraceMessage(Throwable th) {
            try (StringWriter sw = new StringWriter();PrintWriter writer = new PrintWriter(sw)){
                th.printStackTrace(writer);
                writer.flush();
                return sw.toString();
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.uploadFailed);
            }
        }

        public Map<String, String> getValue() {
            return getValue(-1l, null);
        }

        /**
         * Returns at once if a result is already recorded. A non-positive timeout waits
         * indefinitely for channelRead; a positive one waits at most that long. On interruption
         * the flag is restored and whatever value exists, possibly null, is returned.
         */
        public Map<String, String> getValue(long timeout, TimeUnit unit) {
            if (value != null) {
                return value;
            }
            try {
                if (timeout <= 0) {
                    latch.await();
                } else {
                    if (latch.await(timeout, unit)) {
                        return value;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return value;
        }
    }
}
