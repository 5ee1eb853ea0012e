package com.galbevio.core.net;

import com.galbevio.mock.MockServer;
import com.galbevio.store.SettingService;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.catalina.connector.Connector;
import org.apache.coyote.AbstractProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * 「内网访问」开关服务：一次开关 = 同进程内切换 Web 与 Mock 的监听地址
 * （关→{@code 127.0.0.1}，开→{@code 0.0.0.0}），不必重启。
 *
 * <p>启动参数显式指定了 {@code server.address} 时监听地址被钉住，开关不可切换。</p>
 *
 * <p>开关落 setting 表（key {@value #SETTING_KEY}）；下次启动由 {@code LanEnvironmentPostProcessor}
 * 在上下文创建前读库生效。</p>
 */
@Service
public class LanAccessService {

    private static final Logger log = LoggerFactory.getLogger(LanAccessService.class);

    /** setting 表主键，值 true/false。 */
    public static final String SETTING_KEY = "lan.enabled";

    private final SettingService settings;
    private final MockServer mockServer;
    private final ApplicationContext context;
    /** 启动时由命令行/环境变量显式指定的 server.address；空=开关可由界面控制。 */
    private final String externalAddress;
    private final int webPort;

    /** 当前 Web 实际监听地址（{@code /api/lan} 据此渲染）。 */
    private volatile String currentAddress;

    /**
     * 切换工人：Connector 的 stop/start 会短暂阻塞——放后台做，请求立刻返回；
     * 忙时再次请求快速拒绝。
     */
    private final ExecutorService switcher =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "pylon-lan-switch"); t.setDaemon(true); return t;
            });
    /** 切换进行中标志（状态接口回显）。 */
    private volatile boolean switching = false;
    /** 切换目标地址（进行中回显）。 */
    private volatile String switchTarget = "";
    /** 最近一次切换的失败原因（成功则空，/api/lan 回显供界面提示），只在内存中。 */
    private volatile String lastError = "";

    public LanAccessService(SettingService settings, MockServer mockServer,
                            ApplicationContext context,
                            @Value("${server.address:127.0.0.1}") String startupAddress,
                            @Value("${pylon.lan.external:}") String externalAddress,
                            @Value("${server.port:18880}") int webPort) {
        this.settings = settings;
        this.mockServer = mockServer;
        this.context = context;
        this.externalAddress = externalAddress == null ? "" : externalAddress.trim();
        this.webPort = webPort;
        this.currentAddress = normalize(startupAddress);
    }

    /** 是否处于内网暴露态（监听通配地址）。 */
    public boolean isEnabled() {
        return isWildcard(currentAddress);
    }

    /** 是否被启动参数钉死监听地址（开关不可控）。 */
    public boolean isPinned() {
        return !externalAddress.isBlank();
    }

    /** 状态快照：开关态 + 当前监听地址 + 可访问地址清单 + 各服务端点（本机/内网）。 */
    public Map<String, Object> state() {
        List<String> lan = Net.lanIps();
        boolean enabled = isEnabled();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("enabled", enabled);
        out.put("boundAddress", currentAddress);
        out.put("webPort", webPort);
        out.put("lanAddresses", lan);
        out.put("pinned", isPinned());
        out.put("pinnedAddress", externalAddress);
        out.put("persistedEnabled", settings.boolOf(SETTING_KEY));
        out.put("switching", switching);
        out.put("switchTarget", switchTarget);
        out.put("lastError", lastError);
        // 可访问地址：本机回环恒在；监听通配地址时再挂上网卡 IP（端点从中拼）
        List<String> hosts = new ArrayList<>();
        hosts.add("127.0.0.1");
        if (enabled) hosts.addAll(lan);
        out.put("hosts", hosts);
        out.put("webUrls", urls(hosts));
        out.put("mcpUrl", url("127.0.0.1", "/mcp"));
        // The LAN MCP and Mock URLs use only the first LAN IP and are filled even while the switch
        // is off; they are empty when no LAN IP is found.
        out.put("lanMcpUrl", lan.isEmpty() ? "" : url(lan.get(0), "/mcp"));
        // Mock 跟随同一开关重绑（端口独立）
        boolean mockRunning = mockServer.isRunning();
        String mockAddress = mockServer.getBoundAddress();
        out.put("mockRunning", mockRunning);
        out.put("mockBoundAddress", mockAddress);
        out.put("mockPort", mockServer.getPort());
        out.put("mockBaseUrl", "http://127.0.0.1:" + mockServer.getPort());
        out.put("lanMockBaseUrl", lan.isEmpty() ? "" : "http://" + lan.get(0) + ":" + mockServer.getPort());
        // A stopped Mock counts as following; a running one must have the same trimmed address as
        // Web.
        out.put("mockFollowsWeb", !mockRunning || normalize(mockAddress).equals(currentAddress));
        return out;
    }

    /**
     * 切换内网访问：已是目标态则只落库返回；否则把「Web/Mock 重绑」排进单线程后台工人并立刻返回，
     * 持久化留到切换成功后。
     */
    public synchronized Map<String, Object> requestToggle(boolean enabled) {
        // Pinned and in-progress states throw IllegalStateException, which the controller turns
        // into 409, before the already-at-target case is considered.
        if (isPinned()) {
            throw new IllegalStateException("本次启动已由启动参数指定监听地址 " + externalAddress
                    + "（--server.address / PYLON_SERVER_ADDRESS），开关不再生效；去掉该参数后重启即可由界面控制");
        }
        if (switching) {
            throw new IllegalStateException("上一次监听地址切换尚未完成，请稍候再试");
        }
        // The value is still written so the stored setting matches what is live; a write failure
        // propagates from settingsPut to the caller.
        if (enabled == isEnabled()) {               // 已是目标态：直接落库返回
            settingsPut(String.valueOf(enabled));
            lastError = "";
            return state();
        }
        // switching is set under the method lock before the task is queued and cleared only in
        // switchNow's finally, so a call arriving in between is rejected instead of queued.
        switching = true;
        switchTarget = enabled ? "0.0.0.0" : "127.0.0.1";
        lastError = "";
        switcher.submit(() -> switchNow(enabled));
        return state();
    }

    /**
     * 后台工人：切到目标地址；成功后才写库，切换失败则回滚到原地址，回滚也失败就提示重启。
     */
    private void switchNow(boolean enabled) {
        // Captured before any rebind so both the Mock fallback and the Web rollback return to the
        // address in effect when the task started.
        String previous = currentAddress;
        String target = enabled ? "0.0.0.0" : "127.0.0.1";
        try {
            Thread.sleep(600);   // 延迟片刻再切换，先让本次请求的响应返回
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            // Web is rebound first; an exception here skips Mock, currentAddress and the database
            // write and goes straight to the rollback branch.
            rebindWeb(target);
            try {
                mockServer.rebind(target);   // Mock 失败不影响 Web 切换，尽量退回原地址
            } catch (Exception e) {
                log.warn("Mock 服务切换监听地址失败，保持原地址: {}", e.getMessage());
                try { mockServer.rebind(previous); } catch (Exception ignore) { }
            }
            // Reached even when Mock fell back to its old address, so currentAddress tracks Web
            // only; state() can then report mockFollowsWeb=false.
            currentAddress = target;
            log.info("监听地址已切换为 {}（内网访问{}）", target, enabled ? "已开启" : "已关闭");
            // 切换成功才落库；落库失败须可见（lastError）
            try {
                settings.putInternal(SETTING_KEY, String.valueOf(enabled));
            } catch (Exception e) {
                lastError = "监听地址已切换为 " + target + "，但开关状态写入本地库失败（重启后会回到旧设置）：" + e.getMessage();
                log.warn(lastError);
            }
        } catch (Exception e) {
            String msg = e.getMessage() == null ? e.toString() : e.getMessage();
            log.warn("切换监听地址到 {} 失败，回滚到 {}: {}", target, previous, msg);
            String detail = "切换到 " + target + " 失败：" + msg;
            try {
                // currentAddress is restored only if the rollback rebind succeeds; otherwise it
                // keeps the previous value anyway, since it was never changed before the failure.
                rebindWeb(previous);
                currentAddress = previous;
                detail += "（已保持原监听地址 " + previous + "）";
            } catch (Exception rollback) {
                detail += "；回滚到 " + previous + " 也失败（" + rollback.getMessage() + "），请重启 Pylon";
                log.error("回滚监听地址失败: {}", rollback.getMessage());
            }
            lastError = detail;
        } finally {
            // Cleared in every outcome, so a failed or interrupted switch never blocks later
            // requests.
            switching = false;
            switchTarget = "";
        }
    }

    /** 重绑 Web（同进程停止/启动 Connector）。无 Web 容器或非内置 Tomcat 时不可切换。 */
    private void rebindWeb(String address) throws Exception {
        if (context instanceof WebServerApplicationContext web) {
            if (web.getWebServer() instanceof TomcatWebServer tomcatWeb) {
                Connector[] connectors = tomcatWeb.getTomcat().getService().findConnectors();
                if (connectors.length == 0) throw new IllegalStateException("未找到可切换的监听连接器");
                // A null bind address makes the protocol listen on all interfaces; other strings
                // go through InetAddress.getByName, which throws for an unresolvable host before
                // any connector is stopped.
                InetAddress bind = isWildcard(address) ? null : InetAddress.getByName(address);
                // Every connector gets the same address, so connectors on other ports follow the
                // switch as well.
                for (Connector connector : connectors) {
                    if (connector.getProtocolHandler() instanceof AbstractProtocol<?> protocol) {
                        protocol.setAddress(bind);   // null=通配
                    }
                    // 监听地址变更在 stop/start 时生效：停后起，绑新地址
                    connector.stop();
                    connector.start();
                }
            } else {
                throw new IllegalStateException("当前 Web 容器不是内置 Tomcat，请改用启动参数 --server.address="
                        + address);
            }
        } else {
            throw new IllegalStateException("当前运行形态没有 Web 容器（如 MCP STDIO 子进程），无法切换监听地址");
        }
    }

    /**
     * 写入开关状态；写不进去即上抛，让调用方看到（否则重启后开关不变）。
     */
    private void settingsPut(String value) {
        try {
            settings.putInternal(SETTING_KEY, value);
        } catch (Exception e) {
            throw new IllegalStateException("监听地址已生效，但开关状态写入本地库失败（重启后会回到旧设置）："
                    + e.getMessage());
        }
    }

    private String url(String host, String path) {
        return "http://" + host + ":" + webPort + path;
    }

    private List<String> urls(List<String> hosts) {
        List<String> out = new ArrayList<>();
        for (String h : hosts) out.add("http://" + h + ":" + webPort);
        return out;
    }

    private static String normalize(String address) {
        return address == null ? "127.0.0.1" : address.trim();
    }

    private static boolean isWildcard(String address) {
        return "0.0.0.0".equals(address) || "*".equals(address);
    }
}
