/*
 * Reads the expiration claim of the certificate stored in User and turns the time left until then
 * into whole minutes.
 */
package com.dortevex.cloudpark.login;

import android.content.Context;

import com.dortevex.life.user.User;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;

import java.util.Date;

public class LoginApi {

    /**
     * Minutes left until the stored certificate expires, counted from the given time; 0 if it cannot be read.
     */
    public static long getTimeLong(Context context, long serviceTime) {
        long resultCreateTime= 0 ;
        try {
            JwtParser parser = Jwts.parser();
            byte[] keyBytes = new byte[]{0, 0, 0, 0, 0, 0};
            parser.setSigningKey(keyBytes);
            String token = User.get(context).getCertificate();
            Claims claims = parser.parseClaimsJws(token).getBody();
            Date date = claims.getExpiration();
            // Integer division truncates toward zero: an expiry 1,800,000 ms after serviceTime
            // gives 30, 89,999 ms gives 1, and an expiry already past gives a negative count.
            resultCreateTime = (long)((date.getTime() - serviceTime) /(1000L*60)) ;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return resultCreateTime;
    }
}
