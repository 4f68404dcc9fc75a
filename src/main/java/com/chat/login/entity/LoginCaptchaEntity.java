package com.chat.login.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 功能：获取图形验证码-接口返回实体类
 */
public class LoginCaptchaEntity {

    // 验证码图片base64码
    public String image;
    // 验证码id 校验时需要
    @JSONField(name = "captcha_id")
    public String captchaId;
    // 验证码过期时间
    @JSONField(name = "expires_in")
    public int expiresIn;

}
