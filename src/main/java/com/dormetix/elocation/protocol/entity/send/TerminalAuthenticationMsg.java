/*
 * Adds the authentication code string to the header, body and check code shared by every package.
 */
package com.dormetix.elocation.protocol.entity.send;

import com.dormetix.elocation.protocol.entity.PackageMsg;

/**
 * 终端鉴权
 */
public class TerminalAuthenticationMsg extends PackageMsg {

    //鉴权码
    private String authCode;

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }
}
