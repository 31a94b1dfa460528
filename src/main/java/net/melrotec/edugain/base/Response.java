/*
 * Abstract base for eduGAIN protocol responses. Construction gives a random ID and the issue time;
 * readSAMLResponse can then overwrite the ID, InResponseTo, consumer id and result from an
 * OpenSAML SAMLResponse. The result is a QName, normally one of the constants in the eduGAIN
 * protocol namespace, and readStatus chooses it from the SAML status codes. The other fields
 * (validity window, interfaces, error reason and message, signing properties, trust level) are
 * plain values set and read by callers.
 */
package net.melrotec.edugain.base;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.commons.codec.binary.Hex;
import org.opensaml.SAMLException;
import org.opensaml.SAMLResponse;

public abstract class Response implements Serializable {

    /**
     * Shared by all instances, unlike Request, which keeps one per object.
     */
    private static SecureRandom random = new SecureRandom();
    private String responseID;
    private URI producerId;
    private URI consumerId;
    private String inResponseTo;
    private QName result;
    private String resultMessage;
    private Properties signingProperties;
    private int validatedTrust = 0;
    private Date issued;
    /**
     * Null until set; nothing in this class fills them.
     */
    private Date notBefore = null;
    private Date notOnOrAfter = null;
    /**
     * Result codes; readStatus itself only falls back to Accepted and Fault, and other values come
     * from the SAML subcodes or from setResult.
     */
    public static final QName EDUGAIN_NAMESPACE_RESULT_ACCEPTED = new QName("urn:geant2:edugain:protocol", "Accepted");
    public static final QName EDUGAIN_NAMESPACE_RESULT_CONNECT_TO = new QName("urn:geant2:edugain:protocol", "ConnectTo");
    public static final QName EDUGAIN_NAMESPACE_RESULT_REDIRECT_USER_TO = new QName("urn:geant2:edugain:protocol", "RedirectUserTo");
    public static final QName EDUGAIN_NAMESPACE_RESULT_INSUFFICIENT_DATA = new QName("urn:geant2:edugain:protocol", "InsufficientData");
    public static final QName EDUGAIN_NAMESPACE_RESULT_INVALID_CREDENTIALS = new QName("urn:geant2:edugain:protocol", "InvalidCredentials");
    public static final QName EDUGAIN_NAMESPACE_RESULT_UNKNOWN_HOMESITE = new QName("urn:geant2:edugain:protocol", "UnknownHomeSite");
    public static final QName EDUGAIN_NAMESPACE_RESULT_FAULT = new QName("urn:geant2:edugain:protocol", "Fault");

    /**
     * getInterfaces returns this same list object, so changes the caller makes to it show here.
     */
    protected ArrayList<URI> interfaces;

    protected String additionalData;

    protected QName errorReason;
    public static final QName EDUGAIN_NAMESPACE_RESULT_TRUST_ERROR = new QName("urn:geant2:edugain:protocol", "TrustError");
    public static final QName EDUGAIN_NAMESPACE_RESULT_MALFORMED_MESSAGE = new QName("urn:geant2:edugain:protocol", "MalformedMessage");
    public static final QName EDUGAIN_NAMESPACE_RESULT_EXPIRED_MESSAGE = new QName("urn:geant2:edugain:protocol", "ExpiredMessage");
    public static final QName EDUGAIN_NAMESPACE_RESULT_INCOMPATIBLE_VERSIONS = new QName("urn:geant2:edugain:protocol", "IncompatibleVersions");
    protected String errorMessage;

    public Response() {
        setResponseID();
        setIssued(new Date());
    }

    public void setResponseID(String id) {
        responseID = id;
    }

    /**
     * Same scheme as Request: 16 random bytes written as 32 hex digits after an underscore.
     */
    public void setResponseID() {
        byte[] buf = new byte[16];
        random.nextBytes(buf);

        responseID = "_".concat(new String(Hex.encodeHex(buf)));
    }

    public String getResponseID() {
        return responseID;
    }

    public void setInResponseTo(String id) {
        this.inResponseTo = id;
    }

    public String getInResponseTo() {
        return inResponseTo;
    }

    public void setResult(QName code) {
        result = code;
    }

    public QName getResult() {
        return result;
    }

    public ArrayList<URI> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(ArrayList<URI> interf) {
        this.interfaces = interf;
    }

    public void setAdditionalData(String data) {
        additionalData = data;
    }

    public String getAdditionalData(String data) {
        return additionalData;
    }

    /**
     * Reads the ID, InResponseTo, recipient (as consumer id) and status of a SAML response.
     */
    protected void readSAMLResponse(SAMLResponse response) {
        // The SAML response ID replaces the one generated by the constructor.
        setResponseID(response.getId());

        // A missing InResponseTo keeps any value set earlier.
        if (response.getInResponseTo() != null) {
            setInResponseTo(response.getInResponseTo());
        }

        // A recipient that is missing, or not a valid URI, leaves the consumer id as it was; an
        // invalid one also prints a trace.
        if (response.getRecipient() != null) {
            try {
                setConsumerId(new URI(response.getRecipient()));
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
            }
        }

        readStatus(response.getStatus());
    }

    /**
     * Reads the result and result message from a SAML status.
     */
    protected void readStatus(SAMLException status) {
        // The status message is stored even when no code matches.
        setResultMessage(status.getMessage());
        Iterator codes = status.getCodes();

        // When a top-level code (Success, Responder or Requester) is met, the code right after it
        // is consumed as the result; a top-level code with nothing after it gives Accepted,
        // whichever code it is. The loop keeps going, so the last top-level code wins. Example:
        // codes [Responder, InvalidCredentials] set InvalidCredentials, and [Success] alone sets
        // Accepted.
        while (codes.hasNext()) {
            QName code = (QName) codes.next();
            if (code.equals(SAMLException.SUCCESS) || code.equals(SAMLException.RESPONDER) || code.equals(SAMLException.REQUESTER)) {
                if (codes.hasNext()) {
                    setResult((QName) codes.next());
                } else {
                    setResult(EDUGAIN_NAMESPACE_RESULT_ACCEPTED);
                }
            }
        }

        // With no top-level code there is no result, so Fault is set; a result set before this
        // call is kept instead.
        if (getResult() == null) {
            setResult(EDUGAIN_NAMESPACE_RESULT_FAULT);
        }
    }

    @Override
    public String toString() {
        return null;
    }

    public boolean fromInputStream(InputStream stream) {
        return false;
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

    /**
     * @return the resultMessage
     */
    public String getResultMessage() {
        return resultMessage;
    }

    public int getValidatedTrust() {
        return validatedTrust;
    }

    public void setValidatedTrust(int validatedTrust) {
        this.validatedTrust = validatedTrust;
    }

    /**
     * @param resultMessage the resultMessage to set
     */
    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public Date getIssued() {
        return issued;
    }

    public void setIssued(Date issued) {
        this.issued = issued;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    public Date getNotOnOrAfter() {
        return notOnOrAfter;
    }

    public void setNotOnOrAfter(Date notOnOrAfter) {
        this.notOnOrAfter = notOnOrAfter;
    }

    public Properties getSigningProperties() {
        return signingProperties;
    }

    /**
     * @param signingProperties the signingProperties to set
     */
    public void setSigningProperties(Properties signingProperties) {
        this.signingProperties = signingProperties;
    }
}
