/*
 * Collects the IPv4 addresses of this machine's network interfaces that are up, not loopback and
 * not virtual, as text for building LAN access addresses. A single static method with no shared
 * state does the work, and it returns an empty list when the interfaces cannot be read.
 */
package com.galbevio.core.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 本机网络信息。 */
public final class Net {

    private Net() {
    }

    /**
     * 本机内网 IPv4 地址（已启用、非回环、非虚拟网卡上的地址，跳过 169.254 链路本地地址），
     * 供「内网访问」拼访问地址；取不到网卡信息时返回空列表。
     */
    public static List<String> lanIps() {
        List<String> out = new ArrayList<>();
        try {
            // Results follow interface enumeration order, then address order within each
            // interface, and an address seen on two interfaces is added twice.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
                        out.add(addr.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            // 读不到网卡：按无内网地址处理
        }
        return out;
    }
}
