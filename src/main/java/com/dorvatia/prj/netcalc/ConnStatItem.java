/*
 * Plain holder for one row of the connection list: the owning app's PackageInfo, which starts
 * null, and the remote address, port and state as strings, which start empty rather than null.
 */
package com.dorvatia.prj.netcalc;

import android.content.pm.PackageInfo;

/**
 * One live TCP connection of an installed app, as the connection list shows it.
 */
class ConnStatItem {
    protected PackageInfo pkgInfo = null;
    protected String remoteIp = "";
    protected String remotePort = "";
    protected String state = "";

    public PackageInfo getPkgInfo() {
        return pkgInfo;
    }
    public void setPkgInfo(PackageInfo pkgInfo) {
        this.pkgInfo = pkgInfo;
    }

    public String getRemoteIp() {
        return remoteIp;
    }
    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public String getRemotePort() {
        return remotePort;
    }
    public void setRemotePort(String remotePort) {
        this.remotePort = remotePort;
    }

    /**
     * There is no getter, so state is read through the protected field, which classes in this
     * package can reach.
     */
    public void setState(String state) {
        this.state = state;
    }
};
