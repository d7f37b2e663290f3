package co.melvono.lib.strongswan;

import java.io.Serializable;

/**
 * Sent to ACVpnService as an Intent extra, so every field must stay Serializable. Strings default
 * to "" rather than null; port defaults to 0 and delay to -1.
 */
public class VpnServer implements Serializable{

    /**
     * 标记配置是否可用
     */
    public boolean isSetting = false;

    /**
     * 服务器地址
     */
    public String host="";
    public int port=0;
    /**
     * 服务器国家，如美国
     */
    public String country="";
    /**
     * 服务器城市
     */
    public String city="";
    /**
     * 服务器延迟，毫秒值
     */
    public int delay=-1;
    /**
     * 登录帐号
     */
    public String eapUser="";
    /**
     * 登录密码
     */
    public String eapPassword="";

    /**
     * 登录帐号
     */
    public String account="";

    /**
     * 登录密码
     */
    public String password="";

    /*
     * 登录uid
     * */
    public String uid="";

    /*
    * 登录设备 id
    */
    public String diviceid="";


    public boolean isDefautretry;
    public boolean isTwoRetryConnect;

    @Override
    public String toString() {
        return "VpnServer{" +
                "host='" + host + '\'' +
                ", port='" + port + '\'' +
                ", country='" + country + '\'' +
                ", delay='" + delay + '\'' +
                ", eapUser=" + eapUser +
                ", eapPassword='" + eapPassword + '\'' +
                ", account=" + account +
                ", password='" + password + '\'' +
                '}';
    }
}
