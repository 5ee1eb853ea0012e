package com.galbevio.core.net;

import static org.assertj.core.api.Assertions.assertThat;

import com.galbevio.PylonTestBase;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.catalina.connector.Connector;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.core.env.Environment;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.mock.env.MockPropertySource;

/** 内网访问：列出本机内网地址；开关重绑 Web 与 Mock 到全部网卡再回到回环；开关落库、下次启动生效。 */
class LanAccessTest extends PylonTestBase {

    @Autowired
    Environment env;
    @Autowired
    WebServerApplicationContext web;

    @Test
    void listsLanAddresses() throws Exception {
        Map<String, Object> state = json("GET", "/api/lan", null);
        assertThat(state.get("boundAddress")).isEqualTo("127.0.0.1");
        assertThat(state.get("hosts")).isEqualTo(List.of("127.0.0.1"));
        List<?> lan = (List<?>) state.get("lanAddresses");
        // 本机有已启用的非回环 IPv4 网卡时，清单不能为空
        boolean hasLan = false;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            hasLan |= ni.isUp() && !ni.isLoopback() && ni.inetAddresses()
                    .anyMatch(a -> a instanceof Inet4Address && !a.isLinkLocalAddress());
        }
        assertThat(lan.isEmpty()).isEqualTo(!hasLan);
        for (Object ip : lan) {
            InetAddress addr = InetAddress.getByName((String) ip);
            assertThat(addr.isLoopbackAddress()).isFalse();
            assertThat(NetworkInterface.getByInetAddress(addr)).as("本机网卡上的地址 " + ip).isNotNull();
        }
    }

    @Test
    void toggleRebindsWebAndMockAndSurvivesRestart() throws Exception {
        // 只连回环地址验证服务照常；是否绑到全部网卡看 boundAddress。
        // 测试上下文用随机端口（server.port=0）：连接器重启会另取端口，先把它钉在当前端口上
        for (Connector c : ((TomcatWebServer) web.getWebServer()).getTomcat().getService().findConnectors()) {
            c.setPort(c.getLocalPort());
        }
        int mockPort = ((Number) json("GET", "/api/lan", null).get("mockPort")).intValue();
        try {
            Map<String, Object> on = toggle(true);
            assertThat(on).containsEntry("boundAddress", "0.0.0.0").containsEntry("mockBoundAddress", "0.0.0.0")
                    .containsEntry("persistedEnabled", true).containsEntry("lastError", "");
            assertThat(json("GET", "/api/version", null)).containsKey("current");
            assertThat(status("http://127.0.0.1:" + mockPort + "/")).isPositive();
            // 下次启动：LanEnvironmentPostProcessor 读同一个库，注入 server.address=0.0.0.0
            assertThat(addressAtNextStart()).isEqualTo("0.0.0.0");

            Map<String, Object> off = toggle(false);
            assertThat(off).containsEntry("boundAddress", "127.0.0.1").containsEntry("mockBoundAddress", "127.0.0.1")
                    .containsEntry("persistedEnabled", false);
            assertThat(json("GET", "/api/version", null)).containsKey("current");
            assertThat(status("http://127.0.0.1:" + mockPort + "/")).isPositive();
            assertThat(addressAtNextStart()).isNull();
        } finally {
            if (Boolean.TRUE.equals(settled().get("enabled"))) {
                toggle(false);
            }
        }
    }

    /** 切换并等后台工人完成（有界等待；连接器停起的一瞬连不上，照常重试）。 */
    private Map<String, Object> toggle(boolean enabled) throws InterruptedException {
        json("PUT", "/api/lan", Map.of("enabled", enabled));
        return settled();
    }

    private Map<String, Object> settled() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        Map<String, Object> state = null;
        while (System.currentTimeMillis() < deadline) {
            try {
                state = json("GET", "/api/lan", null);
                if (Boolean.FALSE.equals(state.get("switching"))) return state;
            } catch (IllegalStateException connectorRestarting) {
                state = null;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("监听地址切换未在 10 秒内完成: " + state);
    }

    /** 以本上下文的库配置跑一遍启动期处理器，返回它注入的 server.address（未注入为 null）。 */
    private String addressAtNextStart() {
        StandardEnvironment next = new StandardEnvironment();
        MockPropertySource props = new MockPropertySource();
        for (String key : new String[]{"pylon.db.kind", "pylon.db.path", "pylon.db.url",
                "pylon.db.username", "pylon.db.password"}) {
            String v = env.getProperty(key);
            if (v != null) props.setProperty(key, v);
        }
        next.getPropertySources().addLast(props);
        new LanEnvironmentPostProcessor().postProcessEnvironment(next, new SpringApplication());
        return next.getProperty("server.address");
    }

    /** 新连接发 GET，返回状态码；连不上返回 -1。 */
    private static int status(String url) {
        try (HttpClient c = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build()) {
            return c.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(3)).build(),
                    HttpResponse.BodyHandlers.discarding()).statusCode();
        } catch (Exception e) {
            return -1;
        }
    }
}
