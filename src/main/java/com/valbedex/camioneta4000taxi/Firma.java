/*
 * Builds signed JSON requests for a card-payment web service: registering a customer, registering
 * or removing a card, and charging a stored card. Each request method joins chosen field values
 * into one string and signs it with RSASign; the hex signature goes in "checkSum". Card data is
 * also encrypted field by field with RSAEncrypt. The JSON is posted through
 * ServicioWeb.ejecutaConexionBP under an operation name, and the raw response string is returned.
 * Both key readers download their PEM file from the server on every call, so each sign or encrypt
 * step costs one download, and crypto failures give an empty string rather than an exception.
 */
package com.valbedex.camioneta4000taxi;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

public class Firma{
	Context context;
	/**
	 * Sent as "userId" in every request; fixed at 9 for every instance.
	 */
	int userId = 9;
	public Firma(Context context) {
		this.context = context;
	}
	/**
	 * Only refId followed by customerRefId is signed, with no separator, so the name fields are
	 * not covered by checkSum; returns "" if building the JSON fails.
	 */
	public String registerCustomer(String name,String lastName1,String lastName2,String refId,String customerRefId){
		String rbp = "";
		int id = 0;
		
		// If signing fails this is "", and the request is still sent with an empty checkSum.
		String checkSum = RSASign(refId+customerRefId);
		JSONObject jo = new JSONObject();
		try {
			jo.put("id", id);
			jo.put("name", name);
			jo.put("lastName1", lastName1);
			jo.put("lastName2", lastName2);
			jo.put("referenceId", refId);
			jo.put("customerReferenceId", customerRefId);
			jo.put("checkSum", checkSum);
			jo.put("userId", userId);
			ServicioWeb sw = new ServicioWeb();
			rbp = sw.ejecutaConexionBP(jo.toString(), "registerCustomer");
			Log.i("BILL POCKET", "Registro cliente: "+jo.toString());
			Log.i("BILL POCKET", "Registro cliente: "+rbp);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return rbp;
	}
	public String registerCustomerCard(String customerRefId,String cardReferenceId,String name,String card,String fecha,String cvv){
		String rbp = "";
		int id = 0;
		
		// Each call downloads the public key again, so this block makes four downloads; a failed
		// field comes back as "".
		String cardHolderName = RSAEncrypt(name);//ENC
		String cardNumber = RSAEncrypt(card);//ENC
		String expirationDate = RSAEncrypt(fecha);//ENC
		String cvv2 = RSAEncrypt(cvv);//ENC
		
		// The checksum is over the plaintext values in the order customerRefId, cardReferenceId,
		// name, card, cvv, fecha, with cvv before the date, which differs from the JSON field
		// order.
		String checkSum = RSASign(customerRefId+cardReferenceId+name+card+cvv+fecha);
		JSONObject jo = new JSONObject();
		try {
			jo.put("id", id);
			jo.put("userId", userId);
			jo.put("customerRefId", customerRefId);
			jo.put("cardReferenceId",cardReferenceId);
			jo.put("cardHolderName", cardHolderName);
			jo.put("cardNumber", cardNumber);
			jo.put("expirationDate", expirationDate);
			jo.put("cvv2", cvv2);
			
			jo.put("checkSum", checkSum);
			ServicioWeb sw = new ServicioWeb();
			rbp = sw.ejecutaConexionBP(jo.toString(), "registerCustomerCard");
			Log.i("BILL POCKET", "Registro tarjeta: "+jo.toString());
			Log.i("BILL POCKET", "Registro tarjeta: "+rbp);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return rbp;
	}
	public String unregisterCustomerCard(String customerRefId,String cardReferenceId){
		String rbp = "";
		int id = 0;
		
		String checkSum = RSASign(customerRefId+cardReferenceId);
		JSONObject jo = new JSONObject();
		try {
			jo.put("id", id);
			jo.put("userId", userId);
			jo.put("customerRefId", customerRefId);
			jo.put("cardReferenceId",cardReferenceId);
			jo.put("checkSum", checkSum);
			
			ServicioWeb sw = new ServicioWeb();
			rbp = sw.ejecutaConexionBP(jo.toString(), "unregisterCustomerCard");
			Log.i("BILL POCKET", "Elimina Registro tarjeta: "+jo.toString());
			Log.i("BILL POCKET", "Elimina Registro tarjeta: "+rbp);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return rbp;
	}
	
	public String performCustomerPayment(String paymentReferenceId,String paymentTextualReference,String customerRefId,String cardReferenceId, double amount){
		String rbp = "";
		int id = 0;
		// (int)amount truncates before string concatenation: for amount 150.75 the signed text is
		// "150" + customerRefId + cardReferenceId, while the JSON carries 150.75.
		String checkSum = RSASign((int)amount+customerRefId+cardReferenceId);
		// The customer and card references are nested in a "paySysCustomerCard" object, not placed
		// at the top level.
		JSONObject jo = new JSONObject(),jo1 = new JSONObject();
		try {
			jo1.put("customerRefId", customerRefId);
			jo1.put("cardReferenceId", cardReferenceId);
			jo.put("paySysCustomerCard", jo1);
			jo.put("id", id);
			jo.put("userId", userId);
			jo.put("paymentReferenceId", paymentReferenceId);
			jo.put("paymentTextualReference",paymentTextualReference);
			jo.put("amount",amount);
			jo.put("checkSum", checkSum);
			
			ServicioWeb sw = new ServicioWeb();
			rbp = sw.ejecutaConexionBP(jo.toString(), "performCustomerPayment");
			Log.i("BILL POCKET", "Pago con tarjeta: "+jo.toString());
			Log.i("BILL POCKET", "Pago con tarjeta: "+rbp);
			
		} catch (Exception e) {
			rbp = "ERROR "+e.toString();
			e.printStackTrace();
		}
		
		return rbp;
	}
	
	/**
	 * Downloads 1.pem, strips its header and footer lines, base64-decodes the body and parses the
	 * bytes as a PKCS#8 key.
	 */
	public PrivateKey ReadPrivateKey() throws IOException,InvalidKeySpecException,NoSuchAlgorithmException{
		URL url = new URL(ServicioWeb.servidor()+"/sw/bpk/1.pem"); 
		URLConnection urlConnection = url.openConnection(); 

		InputStream in = new BufferedInputStream(urlConnection.getInputStream()); 

		ByteArrayOutputStream leidos = new ByteArrayOutputStream();
		try {
			// Reads one byte at a time until read() returns -1 at end of stream; the
			// BufferedInputStream keeps each read from going to the connection.
			for (int b = in.read(); b != -1; b = in.read())
				leidos.write(b);
		} finally {
			in.close();
		}
		byte[] tmpContent = leidos.toByteArray();
		
		String key = new String(tmpContent,"UTF-8");
		key = key.replaceAll("(-+BEGIN RSA PRIVATE KEY-+\\r?\\n|-+END RSA PRIVATE KEY-+\\r?\\n?)", "");
		byte[] privateKeyBytes = Base64.decode(key,Base64.DEFAULT);
		
		KeyFactory keyFactory = null;
		try {
			// Asks for the "BC" provider by name; if it is missing, the exception is only printed
			// and keyFactory stays null.
			keyFactory = KeyFactory.getInstance("RSA", "BC");
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
		PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(privateKeyBytes);
		PrivateKey privKey = keyFactory.generatePrivate(privSpec);
		
		return privKey;
	}
	
	/**
	 * Same download-and-strip steps as ReadPrivateKey, but for 2.pem, parsed as X.509
	 * SubjectPublicKeyInfo with the default provider; translateKey returns the key as that
	 * provider's own key type.
	 */
	public PublicKey ReadPublicKey() throws IOException,InvalidKeySpecException,NoSuchAlgorithmException,InvalidKeyException{
		
		URL url = new URL(ServicioWeb.servidor()+"/sw/bpk/2.pem"); 
		URLConnection urlConnection = url.openConnection(); 
		InputStream in = new BufferedInputStream(urlConnection.getInputStream()); 
		ByteArrayOutputStream leidos = new ByteArrayOutputStream();
		try {
			for (int b = in.read(); b != -1; b = in.read())
				leidos.write(b);
		} finally {
			in.close();
		}
		byte[] tmpContent = leidos.toByteArray();
		
		
		String key = new String(tmpContent,"UTF-8");		
		key = key.replaceAll("(-+BEGIN PUBLIC KEY-+\\r?\\n|-+END PUBLIC KEY-+\\r?\\n?)", "");		
		byte[] publicKeyBytes = Base64.decode(key, Base64.DEFAULT);
		
		 KeyFactory keyFactory = null;
		 X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKeyBytes);
		 keyFactory = KeyFactory.getInstance("RSA");
         PublicKey pubKey = (PublicKey) keyFactory.translateKey(keyFactory.generatePublic(spec));        
        
         return pubKey;
	}
	/**
	 * Encrypts with RSA and PKCS#1 v1.5 padding, then hex-encodes the ciphertext, two characters
	 * per byte. The input must fit in one block, at most the key length in bytes minus 11 (245
	 * bytes for a 2048-bit key). Any listed exception gives "".
	 */
	public String RSAEncrypt(String dato){
		String encodeString = "";
		try {
			PublicKey publicKey = ReadPublicKey();
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] encoded = cipher.doFinal(dato.getBytes());
			encodeString = new String(Hex.encodeHex(encoded));
		} catch (InvalidKeySpecException | NoSuchAlgorithmException
				| IOException | NoSuchPaddingException | InvalidKeyException
				| IllegalBlockSizeException | BadPaddingException e) {
			e.printStackTrace();
		}
		return encodeString;
	}
	/**
	 * Signs the UTF-8 bytes with SHA1withRSA using a freshly downloaded private key and returns
	 * the signature as hex, or "" if any listed exception occurs.
	 */
	public String RSASign(String dato){
		String res = "";
		try {
			PrivateKey priv = ReadPrivateKey();
			
			byte[] data = dato.getBytes("UTF8");
			Signature sig = Signature.getInstance("SHA1WithRSA");
			sig.initSign(priv);
			sig.update(data);
			byte[] signatureBytes = sig.sign();
			res = new String(Hex.encodeHex(signatureBytes));
			
		} catch (NoSuchAlgorithmException | InvalidKeySpecException
				| IOException | InvalidKeyException | SignatureException e) {
			e.printStackTrace();
		}
		return res;
	}
}
