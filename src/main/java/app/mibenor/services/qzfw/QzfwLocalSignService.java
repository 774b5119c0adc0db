package app.mibenor.services.qzfw;

import javax.jws.WebService;

@WebService
public interface QzfwLocalSignService {
    /**
     * create a cert to public
     * params<br/>
     * <b>userId：</b>user id<br/>
     * <b>userName：</b>user name<br/>
     * <b>idCard：</b>user id card number<br/>
     * <b>phone：</b>user phone number<br/>
     * <b>email：</b>user email<br/>
     * return <b>JsonObject.string</b>
     * @see RegisteredUserBean
     */
    String RegisteredUser (String userId, String userName, String idCard, String phone, String email);

    /**
     * create a cert to public
     * params<br/>
     * <b>userId：</b>user id<br/>
     * <b>userName：</b>user name<br/>
     * <b>idCard：</b>user id card number<br/>
     * <b>phone：</b>user phone number<br/>
     * <b>email：</b>user email<br/>
     * <b>orgCode：</b>user organization code<br/>
     * return <b>JsonObject.string</b>
     * @see RegisteredUserBean
     */
    String RegisteredWTUser (String userId, String userName, String idCard, String phone, String email, String orgCode);


    /**
     * disable user
     * params<br/>
     * <b>userId：</b>user id<br/>
     * <b>userName：</b>user name<br/>
     * <b>idCard：</b>user id card number<br/>
     * return <b>JsonObject.string</b>
     * @see RegisteredUserBean
     */
    String DisableUser (String userId, String userName, String idCard);

    /**
     * Enable user
     * params<br/>
     * <b>userId：</b>user id<br/>
     * <b>userName：</b>user name<br/>
     * <b>idCard：</b>user id card number<br/>
     * return <b>JsonObject.string</b>
     * @see RegisteredUserBean
     */
    String  EnableUser (String userId, String userName, String idCard);

    /**
     * 申请公章
     * @param userId
     * @param sealName
     * @param sealType
     * @param sealData
     *@see ResponseSealApplicationBean
     * @return
     */
    String SealApplication (String userId, String sealName, String sealType, String sealData);

    /**
     * disable seal
     * params <br/>
     * <b>userId：</b>user id<br/>
     * <b>sealId：</b>seal id<br/>
     * return <b>JsonObject.string</b>
     * @see RegisteredUserBean
     */
    String DisableSeal (String userId, String sealId);

    /**
     * enable seal
     * params <br/>
     * <b>userId：</b>user id<br/>
     * <b>sealId：</b>seal id<br/>
     * return <b>JsonObject.string</b>
     */
    String EnableSeal (String userId, String sealId);

    /**
     * 追加PDF印章
     * @param userId unique id of sealApplication
     * @param sealName 印章以印章ID命名 aaa.pdf
     * @param sealId   decode by base64 seal id
     * @param sealData base64 data of pdf data
     * @see ResponseSealPdfBean
     * @return
     */
    String SealPdfInit (String userId, String sealName, String sealId, String sealData);

    /**
     * 追加PDF印章
     * @param userId    unique id of sealApplication
     * @param sealName  印章以印章ID命名 aaa.pdf 
     * @param sealId    decode by base64 seal id 
     * @param sealData  base64 data of pdf data
     * @param posX1     印章左坐标
     * @param posY1     印章下坐标
     * @param posX2     印章右坐标
     * @param posY2     印章上坐标
     * @param page      印章页码
     * @param keyWord
     * @param reason
     * @param location
     * @param contact
     * @param tsaUrl
     * @param extra
     * @return response json string
     * @see ResponseSealPdfBean
     */
    String SealPdf(String userId, String sealName, String sealId, String sealData, float posX1, float posY1,
            float posX2, float posY2, int page, String keyWord, String reason, String location, String contact,
            String tsaUrl, String extra);

    /**
     * 验证PDF签章
     * @param userId
     * @param pdfName
     * @param pdfFile
     * @param extra
     * @see ResponseVerifyPdfBean
     * @return
     */
    String VerifyPdf(String userId, String pdfName, String pdfFile, String extra);


    /**
     * sign data
     * params <br/>
     * <b>pfxName：</b>pfx name for new seal path<br/>
     * <b>sourceData：</b>base64 data of source data<br/>
     * return <b>JsonObject.string</b>
     */
    String SignData (String userId, String pfxName, String sourceData, String extra);

    /**
     * verify data
     * params <br/>
     * <b>userId：</b>user id<br/>
     * <b>pubCert：</b>base64 data of public cer<br/>
     * <b>srcData：</b>base64 data of source data<br/>
     * <b>signData：</b>base64 data of sign data<br/>
     * <b>extra:</b>replace as:"hashAlg":"","signStatus":"1"(represent success)<br/>
     * return <b>JsonObject.string </b>
     * @see ResponseVerifyDataBean
     */
    String VerifyData (String userId, String pubCert, int signType, String srcData, String signData, String extra);

}
