/*
 * Fetches SAML metadata over http or https, trims the response text to one root element and hands
 * it to a MetaDataUnmarshaller for parsing and mapping. getXMLMetaData chains requestMetaData,
 * extractXMLData and unmarshallMetaData, and getFedMetaData or getBEMetaData then check the root
 * type and convert it. The open connection and the last status code and message live in fields.
 * readContents therefore only works after requestMetaData has opened a connection, and calls on
 * one instance overwrite each other's state.
 */
package net.melrotec.edugain.meta.query;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import net.melrotec.edugain.base.BaseException;
import net.melrotec.edugain.base.SecureConnection;
import net.melrotec.edugain.meta.metadata.BEMetaData;
import net.melrotec.edugain.meta.metadata.FederationMetaData;
import net.melrotec.edugain.meta.metadata.HomeLocator;

import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.xml.XMLObject;

/**
 * Allows to query Metadata Service for Metadata using REST call.
 */
public class MetaDataRequester {

	/**
	 * Set by requestMetaData and read by readContents.
	 */
	private HttpURLConnection mdsConnection;

	// Response code of Metadata Service
	private int queryRespCode;

	// Response message of Metadata Service
	private String queryRespMessage;

	private MetaDataUnmarshaller mdUnmarshaller = new MetaDataUnmarshaller(); 

	/**
	 * root is the expected element's local name, e.g. "EntitiesDescriptor"; a response without it
	 * fails in extractXMLData before any parsing.
	 */
	public XMLObject getXMLMetaData(URL url,String root) throws MetaQueryException {    
		// REST call and get response buffer
		StringBuffer response = requestMetaData(url);

		// Remove unwanted tags
		StringBuffer xmlStr = extractXMLData(response,root);
		return mdUnmarshaller.unmarshallMetaData(xmlStr);

	}

	public FederationMetaData getFedMetaData(XMLObject root) throws MetaQueryException{

		FederationMetaData fedMd = null;
		if (root instanceof EntitiesDescriptor) {
			EntitiesDescriptor entitiesDescr = (EntitiesDescriptor) root;

			// Instantiate FedMetaData from xml
			fedMd = mdUnmarshaller.mapToFedMetaData(entitiesDescr);
		}else{
			throw new MetaQueryException("Root of xml document should be an EntitiesDescriptor!");
		}

		return fedMd;
	}


	public BEMetaData getBEMetaData(XMLObject root) throws MetaQueryException {
		BEMetaData beMd = null;

		if (root instanceof EntityDescriptor) {
			EntityDescriptor entityDescr = (EntityDescriptor) root;

			beMd = mdUnmarshaller.mapToBEMetaData(entityDescr);
		}else{
			throw new MetaQueryException("Root of xml document should be an EntityDescriptor!");
		}

		return beMd;
	}


	public StringBuffer requestMetaData(URL url) throws MetaQueryException {    
		StringBuffer response = null;

		try {
			// The scheme chooses how the connection is opened: http directly through the JDK,
			// https through SecureConnection.
			if(url.getProtocol().equals("http")){
				//java.net.HttpURLConnection
				mdsConnection = (HttpURLConnection)url.openConnection();    
			}
			else if(url.getProtocol().equals("https")){
				//net.melrotec.edugain.base.SecureConnection
				SecureConnection conn = new SecureConnection();
				mdsConnection =  conn.open(url);
			}

			// Asking for the status code sends the request; code and message stay readable through
			// the getters.
			queryRespCode = mdsConnection.getResponseCode();
			queryRespMessage = mdsConnection.getResponseMessage();

			if(queryRespCode == HttpURLConnection.HTTP_OK){
				response = readContents();
			}else if (queryRespCode==HttpURLConnection.HTTP_MOVED_TEMP) {
				// Only a 302 is followed, by recursing on its Location URL, so the fields end up
				// holding the final hop; other 3xx codes reach the error branch.
				URL redirURL = new URL(mdsConnection.getHeaderField("Location"));
				response = requestMetaData(redirURL);
			}
			else {
				throw new MetaQueryException("REST error: " + queryRespCode + "\n" + queryRespMessage);

			}
		} catch (IOException | BaseException e) {
			// I/O and connection-setup failures are rewrapped together with the URL.
			throw new MetaQueryException("cannot query the metadata service at " + url + ": " + e.getMessage());
		}

		return response;
	}

	/**
	 * On an IOException the trace is printed and whatever was read so far is returned, possibly an
	 * empty buffer.
	 */
	public StringBuffer readContents() {
		StringBuffer data = new StringBuffer();
		BufferedReader in = null;

		try {
			// metadata is XML in UTF-8, so the bytes are read as UTF-8 characters
			in = new BufferedReader(new InputStreamReader(mdsConnection.getInputStream(), StandardCharsets.UTF_8));
			int c;
			while((c = in.read()) != -1){
				data.append((char)c);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * Keeps the text from the first "<"+root through the end of the last closing tag, dropping
	 * e.g. an XML declaration; for "EntityDescriptor" the end tag is 19 characters, so iend is its
	 * last index plus 19.
	 */
	public StringBuffer extractXMLData(StringBuffer sb, String root) throws MetaQueryException{
		StringBuffer xmlsb = new StringBuffer();

		//root of xml document  
		int istart = sb.indexOf("<"+root);

		if (istart == -1) {
			throw new MetaQueryException("Root of xml document should be an "+root);
		}

		//tag of the end  
		String endTag = "</" + root + ">";

		//index just past the last end tag
		int iend = sb.lastIndexOf(endTag) + endTag.length();

		for (int i = istart; i < iend; i++) {
			xmlsb.append(sb.charAt(i));
		}

		return xmlsb;
	}

	/**
	 * Pairs (a,1) and (b c,2) give "a=1&b+c=2"; the list needs at least one locator.
	 */
	public String buildQueryString(ArrayList<HomeLocator> homelocators){
		String query = "";
		HomeLocator hl = null;

		if (homelocators.size() > 1) {
			for (int i = 0; i < homelocators.size()-1; i++) {
				hl = homelocators.get(i);
				query += URLEncoder.encode(hl.getName(), StandardCharsets.UTF_8) +"="+URLEncoder.encode(hl.getValue(), StandardCharsets.UTF_8)+"&";
			}
		}

		hl = homelocators.get(homelocators.size()-1);
		query += URLEncoder.encode(hl.getName(), StandardCharsets.UTF_8) +"="+URLEncoder.encode(hl.getValue(), StandardCharsets.UTF_8);

		return query;
	}

	public int getQueryRespCode() {
		return queryRespCode;
	}

	public String getQueryRespMessage() {
		return queryRespMessage;
	}
}
