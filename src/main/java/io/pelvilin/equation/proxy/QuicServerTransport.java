/*
 * Runs a small proxy. A UDP socket with a QUIC server codec accepts connections, and each
 * bidirectional stream opened on them is paired with a new TCP connection to the configured
 * target. Two Relay handlers copy bytes between the pair, one per direction, and closing either
 * side closes the other. The stream does not read until its TCP connection is up, so no data
 * arrives before there is a peer to write it to.
 */
package io.pelvilin.equation.proxy;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.quic.InsecureQuicTokenHandler;
import io.netty.handler.codec.quic.QuicServerCodecBuilder;
import io.netty.handler.codec.quic.QuicSslContextBuilder;
import io.netty.handler.codec.quic.QuicStreamChannel;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Relays each QUIC stream over TCP to the server; system properties "equation.proxy.port" and
 * "equation.proxy.target" (host:port) set the UDP port and the target.
 */
public class QuicServerTransport {

    private static final Logger LOG = Logger.getLogger(QuicServerTransport.class.getName());

    public void startProcessing() throws IOException {
        int port = Integer.getInteger("equation.proxy.port", 8443);
        // "host:9000" splits into ["host", "9000"]; the port part is parsed per stream, so a value
        // without a colon fails only when the first stream opens.
        String[] target = System.getProperty("equation.proxy.target", "localhost:443").split(":");
        try {
            // A new self-signed certificate is made at each start.
            SelfSignedCertificate cert = new SelfSignedCertificate();
            // Clients must offer the application protocol "equation-proxy"; limits are a 60 s idle
            // timeout, initial flow-control windows of 10,000,000 bytes per connection and
            // 1,000,000 bytes per peer-opened stream, and 100 bidirectional streams.
            var codec = new QuicServerCodecBuilder()
                    .sslContext(QuicSslContextBuilder.forServer(cert.key(), null, cert.cert()).applicationProtocols("equation-proxy").build())
                    .maxIdleTimeout(60, TimeUnit.SECONDS).initialMaxData(10_000_000)
                    .initialMaxStreamDataBidirectionalRemote(1_000_000).initialMaxStreamsBidirectional(100)
                    .tokenHandler(InsecureQuicTokenHandler.INSTANCE)
                    .streamHandler(new ChannelInitializer<QuicStreamChannel>() {
                        @Override
                        protected void initChannel(QuicStreamChannel stream) {
                            stream.config().setAutoRead(false);
                            // The TCP channel runs on the stream's own event loop, and its Relay
                            // writes what the target sends back into the stream.
                            new Bootstrap().group(stream.eventLoop()).channel(NioSocketChannel.class).handler(new Relay(stream))
                                    .connect(target[0], Integer.parseInt(target[1])).addListener((ChannelFutureListener) f -> {
                                        if (f.isSuccess()) {
                                            // Only now does the stream get its Relay toward TCP
                                            // and start reading; a failed connect closes the
                                            // stream instead.
                                            stream.pipeline().addLast(new Relay(f.channel()));
                                            stream.config().setAutoRead(true);
                                        } else {
                                            stream.close();
                                        }
                                    });
                        }
                    }).build();
            // A single-thread event loop serves the UDP socket; sync() waits for the bind, so a
            // port that is already taken fails here.
            new Bootstrap().group(new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory()))
                    .channel(NioDatagramChannel.class).handler(codec).bind(port).sync();
            LOG.info("Proxy on UDP port " + port);
        } catch (Exception ex) {
            // Any failure, from the certificate to the bind, surfaces as this IOException with the
            // cause attached.
            throw new IOException("Proxy not started", ex);
        }
    }

    /** Writes what one side reads to the other side and closes it with this one. */
    private static class Relay extends ChannelInboundHandlerAdapter {

        private final Channel peer;

        Relay(Channel peer) {
            this.peer = peer;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // The message is passed on, not released here; Netty's write takes over its buffer.
            peer.writeAndFlush(msg);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            // Closing the peer fires its own Relay's channelInactive, which closes this side
            // again; closing an already closed channel has no effect.
            peer.close();
        }
    }
}
