/*
 * Generates RSA key pairs and X.509 certificates, saving each as a PKCS12 key store plus a
 * DER-encoded certificate file. createRootCert makes a self-signed certificate, while
 * createIssueCert makes a fresh key pair, builds a v3 certificate for the subject and signs it
 * with the private key read from the issuer's store, then stores it with the issuer's certificate
 * as a two-element chain. Every store written here uses one password for both the store and its
 * key entry, and the read methods rely on that when they load a store and recover a key with that
 * same password. Key size and signature algorithm are per-instance settings shared by all
 * generation calls.
 */
package app.core.sign;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * <p> 证书创建类 可以创建根证书 和批量生成签发证书</p>
 * <p> 证书包为PKCS12格式 密钥类型为RSA 签发算法 SHA256</p>
 * <p>输出 CRT 公钥加密的证书文件  PFX 私钥加密的证书文件，可以被读取为签名证书</p>
 * <p>制作人员姓名缩写:    国家两字母：      省份:        城市    组织:               组织单位:       </p>
 * <p>CN="Name",       C="CN",         S="Province", L="City", O="Organization", OU="Organization Unit"</p>
 * <p>X500Name issue = new X500Name(iCN,         iC,            iS,         iL,       iO,                      iOU)</p>
 * <p>X500Name subject = new X500Name(sCN,         sC,            sS,         sL,        sO,                      sOU)</p>
 * <p>proxy = new X509CertPKCS12();</p>
 * <p>proxy.createRootCert({@link #createRootCert(X509CertInfos)})</p>
 * <p>proxy.createIssueCert({@link #createIssueCert(X509CertInfos, X509CertInfos)})</p>
 */
public class X509CertPKCS12 {
	/** 密钥类型和证书包格式大写 */
	private static final String keyType = "RSA";	
	/**
	 * Used by loadKeyStore, so every store read or written here is PKCS12.
	 */
	private static final String format = "PKCS12";
    /** 长度和签发算法 */
	private int size = 2048;
	/**
	 * Used by every key generation and signature in this class; the two-argument constructor
	 * replaces them and the no-argument one keeps 2048 and SHA256withRSA.
	 */
	private String sigAlg = "SHA256withRSA";
	
	/**
     * 创建公钥私钥密钥对和X509证书对象
     * @param size  密钥长度 512,1024,2048
     * @param sigAlg 签发算法
	 *                                     SHA1withRSA=====SHA-1
	 *                                     MD2withRSA======MD2 MD5withRSA=======MD5 
	 *                                     SHA256withRSA===SHA-256 SHA384withRSA===SHA-384 
	 *                                     SHA512withRSA===SHA-512           
	 */
    public X509CertPKCS12(int size,String sigAlg){
    	// Neither value is checked here; size goes to key generation and sigAlg to both the
    	// generator and AlgorithmId lookup.
    	this.size = size;
		this.sigAlg = sigAlg;
    }
    
    public X509CertPKCS12(){}
    
    /**
     * 保存keyStore
     * @param alias 密钥别名
     * @param key 私钥
     * @param password 保存密码  和密钥的密码设置为一样的
     * @param chain 证书链
     * @param filePath 保存路径
     */
	private void createKeyStore(String alias, PrivateKey key, char[] password, Certificate[] chain, String filePath) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // Starting from an empty store means the file at filePath ends up holding only this one
        // entry.
        KeyStore store = loadKeyStore(null, password);
        store.setKeyEntry(alias, key, password, chain);
        // FileOutputStream truncates an existing file, so any earlier contents at filePath are
        // replaced.
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
        	store.store(fos, password);
        }
	}
	
	
	/**
	 * 加载密钥存储，路径为null时创建空的密钥存储
	 * @param path 秘钥文件 密钥存储路径
	 * @param password 秘钥密码
	 */
	private KeyStore loadKeyStore(String path, char[] password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore store = KeyStore.getInstance(format);
        //加载证书文件pfx 
        if (path == null) {
        	// Loading with a null stream initialises an empty store; without a load call
        	// setKeyEntry would throw KeyStoreException.
        	store.load(null, password);
        } else {
        	try (FileInputStream fis = new FileInputStream(path)) {
        		// A wrong password makes load throw IOException.
        		store.load(fis, password);
        	}
        }
		return store;
	}
	
	/**
     * 取得keyStore中别名
     */
	private String getKeyAlias(KeyStore store) throws KeyStoreException{
		String keyAlias = null;
		// Enumeration order comes from the key store, so with several entries the chosen alias is
		// not fixed by this code.
		Enumeration<String> aliases = store.aliases();//多个任取一个
		if(aliases.hasMoreElements()){
			keyAlias = aliases.nextElement();
		}
		// Null when the store has no entries.
		return keyAlias;
	}
	
	public String getKeyAlias(String path, char[] password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException{
		// Loads the file at path with the given password, then picks an alias as the private
		// overload does.
		KeyStore store = loadKeyStore(path, password);
		return getKeyAlias(store);
	}
	
	/**
	 * 生成证书密钥类型为RSA的证书
	 * @throws InvalidKeyException 
	 */
	public CertAndKeyGen getCertAndKeyGen() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException{
		// A null provider lets the generator use the default provider, and generate(size) creates
		// the key pair that getSelfCertificate, getPublicKey and getPrivateKey later read.
		CertAndKeyGen certAndKeyGen = new CertAndKeyGen(keyType, sigAlg, null);
		certAndKeyGen.setRandom(new SecureRandom());
		certAndKeyGen.generate(size);
		return certAndKeyGen;
	}
	
	
	/**
	 * 创建根证书root证书  根证书的密码设置与密钥密码相同
	 * @param issueAlias 签发者别名
	 * @param issuePassword 签发者密码
	 * @param issuePfxPath 签发者证书路径
	 * @param issueCrtPath 签发者公钥路径
	 * @param issue 签发者信息
	 * @param start 签发开始日期
	 * @param v	    证书存在时间(以秒为单位)
	 */
	public void createRootCert(String issueAlias, String issuePassword, String issuePfxPath, String issueCrtPath, 
			X500Name issue, Date start, Long v) 
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, 
			SignatureException, KeyStoreException, IOException {
		
		CertAndKeyGen rootCertAndKeyGen = getCertAndKeyGen();
        CertificateExtensions exts = new CertificateExtensions();//证书扩展
        // Self-signed, so issue is both subject and issuer; the certificate is valid from start
        // for v seconds, for example 31536000 gives one year.
        X509Certificate rootCertificate = rootCertAndKeyGen.getSelfCertificate(issue, start, v, exts);//对证书进行签发
        // A root has no parent, so its chain holds only itself.
        X509Certificate[] certChain = {rootCertificate};
        //保存证书
        createKeyStore(issueAlias, rootCertAndKeyGen.getPrivateKey(), issuePassword.toCharArray(), certChain, issuePfxPath);//密钥别名，密钥私钥，密钥密码，
        //保存公钥
        try (FileOutputStream fos = new FileOutputStream(new File(issueCrtPath))) {
        	// getEncoded gives DER bytes, the form readX509CertificateCrt parses back.
        	fos.write(rootCertificate.getEncoded());//保存crt文件
        }
	}
	
	public void createRootCert(X509CertInfos crInfo) 
					throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, 
					SignatureException, KeyStoreException, IOException {
		// Validity comes from crInfo's start and v; its end field is not used here.
		createRootCert(crInfo.getIssueAlias(), crInfo.getIssuePassword(), crInfo.getIssuePfxPath(), crInfo.getIssueCrtPath(), crInfo.getIssue(), crInfo.getStart(), crInfo.getV());
	}
	
	/**
	 * 生成签发证书
	 * @param issue        发布者
	 * @param issueAlias       发布者秘钥别名
	 * @param issuePfxPath     发布者证书路径
	 * @param issuePassword    发布者证书密码
	 * @param issueCrtPath     发布者公钥 可以为null
	 * @param subject      接收者信息
	 * @param subjectAlias 接收者别名   
	 * @param subjectPfxPath   接收者证书路径
	 * @param subjectPassword  接收者证书密码
	 * @param subjectCrtPath   接收者公钥路径	
	 * @param firstDate        开始日期        
	 * @param lastDate         截止日期
	 */
	@SuppressWarnings({ "deprecation", "unused" })
	public void createIssueCert(X500Name issue, String issueAlias, String issuePfxPath, String issuePassword, String issueCrtPath,  
			X500Name subject, String subjectAlias, String subjectPfxPath, String subjectPassword, String subjectCrtPath,
			Date firstDate, Date lastDate) 
			throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, CertificateException, IOException, SignatureException
			, KeyStoreException, UnrecoverableKeyException {
		
		//获得签发证书的公钥和私钥
		CertAndKeyGen certAndKeyGen = new CertAndKeyGen(keyType, sigAlg, null);
		// Same generation steps as getCertAndKeyGen; this new key pair belongs to the subject, and
		// only its private key goes into the subject's store.
		certAndKeyGen.setRandom(new SecureRandom());
		certAndKeyGen.generate(size);
		
		//证书有效期
		CertificateValidity interval = new CertificateValidity(firstDate, lastDate);
		//签发过程
        X509CertInfo info = new X509CertInfo();
        // Version 3 is needed for the extensions field set below.
        info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));//设置版本号v3
        // Masking with 0x7fffffff clears the sign bit, so the serial is in 0 to 2147483647; for
        // example nextInt() returning -1 gives 2147483647.
        info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber((new SecureRandom()).nextInt() & 0x7fffffff));//签发序列号
        // Must name the same algorithm passed to sign below, so both come from sigAlg.
        AlgorithmId algID = AlgorithmId.get(sigAlg);//设置签发算法
        info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(algID));
        info.set(X509CertInfo.SUBJECT, subject);//设置接收者信息，X500Name实现
        // Binds the subject's new public key into the certificate.
        info.set(X509CertInfo.KEY, new CertificateX509Key(certAndKeyGen.getPublicKey()));//交换接收者的公钥，默认公钥
        info.set(X509CertInfo.VALIDITY, interval);//设置签发有效期
        // Only this name is written as issuer; it is not read from the issuer's certificate.
        info.set(X509CertInfo.ISSUER, issue);//设置签发者信息
        CertificateExtensions exts = new CertificateExtensions();//签发证书扩展 实现对接口支持
        info.set(X509CertInfo.EXTENSIONS, exts);
        // The store password doubles as key password, matching how createKeyStore saved it; a null
        // alias picks the first entry.
        PrivateKey privateKey = readPrivateKey(issuePfxPath, issuePassword.toCharArray(), issueAlias);
        X509CertImpl cert = new X509CertImpl(info);
        // Signing fills in the signature over info, after which getEncoded on this object returns
        // the finished certificate.
        cert.sign(privateKey, sigAlg);
        
        //接收者发布者公钥链
        X509Certificate issueCertificate = null;
        // Without a separate certificate file, the issuer's certificate is read from its own
        // PKCS12 store under the same alias.
        if(issueCrtPath == null){
        	issueCertificate = readX509CertificatePfx(issuePfxPath, issuePassword.toCharArray(), issueAlias);
        }else{
        	issueCertificate = readX509CertificateCrt(issueCrtPath);
        }
        // Leaf first, then the certificate that signed it, the order a key entry chain expects.
        X509Certificate[] certChain = {cert, issueCertificate};
        //保存接收者证书
        createKeyStore(subjectAlias, certAndKeyGen.getPrivateKey(), subjectPassword.toCharArray(), certChain, subjectPfxPath);//密钥别名，密钥私钥，密钥密码，
        //保存接收者公钥
        try (FileOutputStream fos = new FileOutputStream(new File(subjectCrtPath))) {
        	// Writes only the subject's certificate, not the chain.
        	fos.write(cert.getEncoded());
        }
	}
	/**
	 * 创建签发证书
	 */
	public void createIssueCert(X509CertInfos rcInfo, X509CertInfos scInfo) 
			throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, CertificateException, IOException, SignatureException
			, KeyStoreException, UnrecoverableKeyException {
		// rcInfo supplies issuer name, alias, store, password and optional certificate path;
		// scInfo's same-named getters supply the subject's, and only scInfo's start and end set
		// validity.
		createIssueCert(rcInfo.getIssue(), rcInfo.getIssueAlias(), rcInfo.getIssuePfxPath(), rcInfo.getIssuePassword(), rcInfo.getIssueCrtPath(),
						scInfo.getIssue(), scInfo.getIssueAlias(), scInfo.getIssuePfxPath(), scInfo.getIssuePassword(), scInfo.getIssueCrtPath(),
						scInfo.getStart(), scInfo.getEnd());
	}
	
	
	/**
	 *  读取.CRT证书文件  系统使用X.509公钥证书
	 */
	public X509Certificate readX509CertificateCrt(String path) throws CertificateException, IOException {
		Certificate cert = null;
        try (InputStream inStream = new FileInputStream(path)) {		//证书  CER  DER
        	// X.509 parsing accepts the DER bytes written by the create methods.
        	CertificateFactory cf = CertificateFactory.getInstance("X.509");
        	if (cf != null){
        		cert = cf.generateCertificate(inStream);
        	}
        }
        // The result of generateCertificate for X.509 is cast straight to X509Certificate.
        return (X509Certificate)cert;
	}
	
	/**
	 *  读取.PFX .p12证书文件  证书包
	 * @param alias 指定别名   可能存在多个别名   null默认取第一个别名
	 */
	public X509Certificate readX509CertificatePfx(String path, char[] password, String alias) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		X509Certificate cert = null;
		KeyStore store = loadKeyStore(path, password);
		// A null alias falls back to whichever alias getKeyAlias returns first.
		if(alias == null){
			cert = (X509Certificate)store.getCertificate(getKeyAlias(store));
		}else{
			cert = (X509Certificate)store.getCertificate(alias);
		}
		return cert;
	}
	
	/**
	 * 读取公钥
	 */
	public PublicKey readPublicKey(String path, char[] password, String alias) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException{
		PublicKey publicKey = null;
		X509Certificate cert = readX509CertificatePfx(path, password, alias);
		// Returns null instead of throwing when the alias has no certificate.
		if(cert != null) publicKey = cert.getPublicKey();
		return publicKey;
	}
	
	/**
	 * 读取私钥
	 */
	public PrivateKey readPrivateKey(String path, char[] password, String alias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, IOException{
		PrivateKey privateKey = null;
		KeyStore store = loadKeyStore(path, password);
		if(alias == null){
			// The store password is reused as key password, the rule createKeyStore keeps when it
			// saves entries.
			privateKey = (PrivateKey)store.getKey(getKeyAlias(store), password);
		}else{
			privateKey = (PrivateKey)store.getKey(alias, password);
		}
		return privateKey;
	}
	
	/**
	 * 验证证书是否是rCrt签名的
	 * @param crtPath
	 * @param rcrtPath
	 */
	public boolean verify(String crtPath, String rcrtPath){
		// Starts true and turns false only when reading or checking throws.
		boolean b = true;
		try {
			X509Certificate cert = readX509CertificateCrt(crtPath);
			// X509Certificate.verify throws when the signature was not made by the key in the
			// second certificate.
			cert.verify(readX509CertificateCrt(rcrtPath).getPublicKey());
		} catch (Exception e) {//签名错误会抛出异常
			// Any failure, including a missing or unreadable file, is reported as false rather
			// than rethrown.
			b = false;
			e.printStackTrace();
		}
		return b;
	}
}
