/*
 * Collects tunnel settings from the management protocol and applies them to a VpnService.Builder.
 * parseIfconfig supplies the address and MTU, and the other add methods supply DNS servers and
 * routes in masked or CIDR form. applyToBuilder works on a copy of routes and adds the appRules
 * entries to it. It then registers the DNS servers, the included ranges outside multicast and the
 * custom routes. toConfigString renders the address, MTU, DNS servers and routes as text lines.
 */
package com.renlalin.openvpn;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnConfig {
    public final List<String> appRules = new CopyOnWriteArrayList<>();
    /**
     * Holds "address/prefix" strings that bypass the routes set and go straight to the builder.
     */
    public final List<String> customRoutes = new CopyOnWriteArrayList<>();
    public final List<String> dnsServers = new CopyOnWriteArrayList<>();
    public Subnet ipAddress;
    /**
     * Stays 0 until parseIfconfig is called.
     */
    public int mtu;
    public final IpRangeSet routes = new IpRangeSet();

    public VpnConfig() {
    }

    public VpnConfig(List<String> appRules) {
        this.appRules.addAll(appRules);
    }

    public void addDnsServer(String address) {
        this.dnsServers.add(address);
    }

    /**
     * Uses the same false flag that -A rules pass for excluded hosts.
     */
    public void addRoute(String network, int prefixLength) {
        this.routes.add(new Subnet(network, prefixLength), false);
    }

    public void addRouteWithMask(String str) {
        if (!"".equals(str)) {
            String[] split = str.split(" ");
            this.routes.add(new Subnet(split[0], split[1]), true);
        }
    }

    /**
     * Keeps only the first space-separated token; for example, "fd00::/64 x" stores "fd00::/64".
     * applyToBuilder later splits this on "/" and parses the prefix, so a token without a prefix
     * fails there.
     */
    public void addCidrRoute(String str) {
        if (!"".equals(str)) {
            this.customRoutes.add(str.split(" ")[0]);
        }
    }

    /**
     * Appends the fields in a fixed order, one per line: mtu, ip, each dns, then routes.
     */
    public String toConfigString() {
        StringBuilder sb = new StringBuilder();
        sb.append("mtu ");
        sb.append(this.mtu);
        if (this.ipAddress != null) {
            sb.append("\nip ");
            sb.append(this.ipAddress.toString());
        }
        List<String> list = this.dnsServers;
        if (list != null) {
            for (String str : list) {
                sb.append("\ndns ");
                sb.append(str);
            }
        }
        IpRangeSet ipRangeSet = this.routes;
        if (ipRangeSet != null) {
            sb.append("\nroutes ");
            sb.append(ipRangeSet.serialize());
        }
        return sb.toString();
    }

    /**
     * Returns null when no address has been set, so callers must handle null. The routes are
     * copied so that the host rules in appRules never change the stored routes between calls.
     */
    public VpnService.Builder applyToBuilder(VpnService.Builder builder) {
        if (this.ipAddress == null) {
            return null;
        }
        builder.addAddress(this.ipAddress.getAddress(), this.ipAddress.getPrefixLength());
        String str = Build.VERSION.RELEASE;
        builder.setMtu(this.mtu);
        IpRangeSet copy = this.routes.copy();
        // Rules have the form "<op>@<value>": -P/+P disallow/allow an app package, +A/-A include/exclude a host route.
        Iterator it = this.appRules.iterator();
        while (it.hasNext()) {
            try {
                String[] split = ((String) it.next()).split("@");
                String ruleType = split[0];
                // Each hash test is followed by an equals check, so only the four exact rule
                // prefixes pick a case. Any other prefix keeps 65535, which no case matches, and
                // the rule is skipped.
                char ruleIndex = 65535;
                int hashCode = ruleType.hashCode();
                if (hashCode != 1398) {
                    if (hashCode != 1413) {
                        if (hashCode != 1460) {
                            if (hashCode == 1475 && ruleType.equals("-P")) {
                                ruleIndex = 0;
                            }
                        } else if (ruleType.equals("-A")) {
                            ruleIndex = 3;
                        }
                    } else if (ruleType.equals("+P")) {
                        ruleIndex = 1;
                    }
                } else if (ruleType.equals("+A")) {
                    ruleIndex = 2;
                }
                switch (ruleIndex) {
                    case 0:
                        builder.addDisallowedApplication(split[1]);
                        break;
                    case 1:
                        builder.addAllowedApplication(split[1]);
                        break;
                    case 2:
                        copy.add(new Subnet(split[1], 32), true);
                        break;
                    case 3:
                        copy.add(new Subnet(split[1], 32), false);
                        break;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        List<IpRange> includedRanges = copy.getIncludedRanges();
        for (String dnsServer : this.dnsServers) {
            // Samsung devices need an explicit route to each DNS server through the tunnel.
            if ("samsung".equals(Build.BRAND)) {
                IpRange ipRange = new IpRange(new Subnet(dnsServer, 32), true);
                Iterator rangeIterator = includedRanges.iterator();
                boolean covered = false;
                // The host route to a DNS server is added only if no included range already
                // overlaps it.
                while (rangeIterator.hasNext()) {
                    if (((IpRange) rangeIterator.next()).overlaps(ipRange)) {
                        covered = true;
                    }
                }
                if (!covered) {
                    includedRanges.add(ipRange);
                }
            }
            Log.d("VPN", "Adding DNS Server " + dnsServer);
            builder.addDnsServer(dnsServer);
        }
        // Multicast addresses are never routed into the tunnel.
        IpRange multicastRange = new IpRange(new Subnet("224.0.0.0", 3), false);
        for (IpRange range : includedRanges) {
            if (!multicastRange.overlaps(range)) {
                builder.addRoute(range.getNetworkAddress().toString(), range.getPrefixLength());
            }
        }
        for (String customRoute : this.customRoutes) {
            String[] routeParts = customRoute.split("/");
            builder.addRoute(routeParts[0], Integer.parseInt(routeParts[1]));
        }
        // Passing null lets the tunnel follow the system's default network.
        builder.setUnderlyingNetworks(null);
        return builder;
    }

    public void parseIfconfig(String str) {
        String[] split = str.split(" ");
        this.ipAddress = new Subnet(split[0], split[1]);
        this.mtu = Integer.parseInt(split[2]);
    }
}
