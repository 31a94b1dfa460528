/*
 * Abstract base for outgoing requests: each instance stamps its issue time and a random ID when
 * constructed, then carries the resource, producer and consumer URIs, a cache reference, a trust
 * level and signing properties that callers set. Only the ID has any logic; the other members
 * store and return values.
 */
package net.melrotec.edugain.base;

import java.io.Serializable;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.codec.binary.Hex;

public abstract class Request implements Serializable {

    /**
     * Each request has its own SecureRandom, used only by setRequestID().
     */
    private SecureRandom random = new SecureRandom();
    private String requestID;
    private URI resourceID;
    private URI producerId;
    private URI consumerId;
    private String cacheReference;
    /**
     * Stays 0 until set.
     */
    private int validatedTrust = 0;
    private Date issued;
    private Properties signingProperties;

    public Request() {
        setIssued(new Date());
        setRequestID();
    }

    /**
     * Turns 16 random bytes into 32 lowercase hex digits behind an underscore, 33 characters in
     * all, so the ID never begins with a digit.
     */
    public synchronized void setRequestID() {
        byte[] buf = new byte[16];
        random.nextBytes(buf);

        requestID = "_".concat(new String(Hex.encodeHex(buf)));
    }

    /**
     * Overrides the generated ID, e.g. with one taken from a received message; null is stored as
     * given.
     */
    public synchronized void setRequestID(String id) {
        this.requestID = id;
    }

    public String getRequestID() {
        return requestID;
    }

    public void setResource(URI res) {
        resourceID = res;
    }

    public URI getResource() {
        return resourceID;
    }

    public void setCacheReference(String cref) {
        this.cacheReference = cref;
    }

    /**
     * @return the producerId
     */
    public URI getProducerId() {
        return producerId;
    }

    /**
     * @param producerId the producerId to set
     */
    public void setProducerId(URI producerId) {
        this.producerId = producerId;
    }

    /**
     * @return the consumerId
     */
    public URI getConsumerId() {
        return consumerId;
    }

    /**
     * @param consumerId the consumerId to set
     */
    public void setConsumerId(URI consumerId) {
        this.consumerId = consumerId;
    }

    public String getCacheReference() {
        return cacheReference;
    }

    public int getValidatedTrust() {
        return validatedTrust;
    }

    public void setValidatedTrust(int validatedTrust) {
        this.validatedTrust = validatedTrust;
    }

    public Date getIssued() {
        return issued;
    }

    public void setIssued(Date issued) {
        this.issued = issued;
    }

    public Properties getSigningProperties() {
        return signingProperties;
    }

    public void setSigningProperties(Properties signingProperties) {
        this.signingProperties = signingProperties;
    }
}
