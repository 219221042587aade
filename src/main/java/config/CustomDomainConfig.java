/*
 * Plain holder for the custom domain switch and five base domains, one for each kind of request.
 * The fields are public, and the getters return them unchanged, with no check here of the trailing
 * "/" or of enable.
 */
package config;

/**
 * Custom server domains. Each domain is a base URL ending in "/", e.g. "http://127.0.0.1:8080/";
 * the request paths are appended to it. Applied only when enable is true and receiverDomain is
 * set.
 */
public class CustomDomainConfig {
    public boolean enable;
    public String receiverDomain;
    public String ruleDomain;
    public String tcpReceiverDomain;
    public String tcpRuleDomain;
    public String tcpGatewayDomain;

    public boolean isEnable() {
        return enable;
    }

    public String getReceiverDomain() {
        return receiverDomain;
    }

    public String getRuleDomain() {
        return ruleDomain;
    }

    public String getTcpReceiverDomain() {
        return tcpReceiverDomain;
    }

    public String getTcpRuleDomain() {
        return tcpRuleDomain;
    }

    public String getTcpGatewayDomain() {
        return tcpGatewayDomain;
    }
}
