/*
 * Starts a manager with its server proxy turned on and sends one raw HTTP request over a QUIC
 * stream to the proxy's UDP port, expecting the test server's 204 status in the reply. The proxy's
 * port and target come from system properties, and the enabled flag from the manager's stored
 * preferences, so both are written before the manager is created and initialized.
 */
package io.pelvilin.equation.proxy;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOption;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.quic.QuicChannel;
import io.netty.handler.codec.quic.QuicClientCodecBuilder;
import io.netty.handler.codec.quic.QuicSslContextBuilder;
import io.netty.handler.codec.quic.QuicStreamType;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.TestPeers;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProxyTest {

    @Test
    void serverProxyRelaysQuicStreamsToTheServer() throws Exception {
        int port;
        // Binding a UDP socket to port 0 and closing it yields a port number that was free, which
        // is then given to the proxy.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        // System properties are JVM-wide, so these stay set for any test that runs later in the
        // same JVM.
        System.setProperty("equation.proxy.port", Integer.toString(port));
        System.setProperty("equation.proxy.target", "127.0.0.1:" + TestPeers.server().port());
        Path root = Files.createTempDirectory("proxy");
        // Writes the preference through a separate storage bean on the same root before the
        // manager opens it, so initialize finds the proxy enabled.
        new SqliteStorageBean(root, false).preference().putBoolean("proxyserver.enabled", true);
        EquationManager manager = new EquationManager(root, TestPeers.config());
        manager.initialize();
        assertTrue(manager.isEnabledServerProxy());

        // The client accepts whatever certificate the proxy presents, asks for the
        // "equation-proxy" application protocol, and allows 1,000,000 bytes of connection and
        // stream data.
        Channel udp = new Bootstrap().group(new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory())).channel(NioDatagramChannel.class)
                .handler(new QuicClientCodecBuilder().sslContext(QuicSslContextBuilder.forClient().trustManager(InsecureTrustManagerFactory.INSTANCE)
                        .applicationProtocols("equation-proxy").build()).maxIdleTimeout(300, TimeUnit.SECONDS)
                        .initialMaxData(1_000_000).initialMaxStreamDataBidirectionalLocal(1_000_000).build())
                .bind(0).sync().channel();
        // the handshake is slow in an emulated JVM, slower still beside the other tests' managers
        QuicChannel quic = QuicChannel.newBootstrap(udp).option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 180_000)
                .streamHandler(new ChannelInboundHandlerAdapter())
                .remoteAddress(new InetSocketAddress("127.0.0.1", port)).connect().get(200, TimeUnit.SECONDS);
        // Completed with the first chunk read from the stream; later calls to complete do nothing,
        // so any further chunks are ignored.
        CompletableFuture<String> reply = new CompletableFuture<>();
        quic.createStream(QuicStreamType.BIDIRECTIONAL, new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                // The handler consumes the buffer and does not pass it on, so it releases it here.
                reply.complete(((ByteBuf) msg).toString(StandardCharsets.US_ASCII));
                ((ByteBuf) msg).release();
            }
        }).sync().getNow().writeAndFlush(Unpooled.copiedBuffer("GET /v1/ping HTTP/1.0\r\n\r\n", StandardCharsets.US_ASCII));
        // The request is HTTP/1.0 to /v1/ping, and the first chunk must begin with the server's
        // own status line.
        assertTrue(reply.get(60, TimeUnit.SECONDS).startsWith("HTTP/1.1 204"));
    }
}
