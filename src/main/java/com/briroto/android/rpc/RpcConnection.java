/*
 * Holds the state of one RPC connection: its id, channel id, protocol and brand. Method handlers
 * use getProtocol to send follow-up replies such as error responses. The brand is stored by
 * session_init and later stamped onto outgoing invites by send_ticket. The no-argument constructor
 * leaves the channel id at 0 and the other fields null.
 */
package com.briroto.android.rpc;

class RpcConnection implements GConnection
{
    public RpcConnection() {
        _channelId = 0;
    }

    public RpcConnection(String id, long channelId) {
        _id = id;
        _channelId = channelId;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }

    public void setChannelId(long channelId) {
        _channelId = channelId;
    }

    public long getChannelId() {
        return _channelId;
    }

    public void setProtocol(GRpcProtocol protocol) {
        _protocol = protocol;
    }

    public GRpcProtocol getProtocol() {
        return _protocol;
    }

    public void setBrand(String brand) {
        _brand = brand;
    }

    public String getBrand() {
        return _brand;
    }

    private String _id;
    private long _channelId;
    private GRpcProtocol _protocol;
    private String _brand;
}
