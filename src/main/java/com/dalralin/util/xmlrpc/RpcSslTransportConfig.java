package com.dalralin.util.xmlrpc;

/** Settings of an XML-RPC transport over SSL; the socket factory checks the peer (and its host name when asked to). */
public class RpcSslTransportConfig {
}
