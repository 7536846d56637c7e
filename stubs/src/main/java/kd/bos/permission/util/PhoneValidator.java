package kd.bos.permission.util;

import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the platform's phone number validator: a plain check of an optional "+", then
 * 6 to 20 digits, spaces or hyphens inside.
 */
public class PhoneValidator {

    private static final Pattern PHONE = Pattern.compile("\\+?[0-9](?:[0-9 -]*[0-9])?");

    private final String phone;
    private final boolean allowBlank;

    public PhoneValidator(String phone, boolean allowBlank) {
        this.phone = phone;
        this.allowBlank = allowBlank;
    }

    /**
     * Throws KDBizException when the number is not well formed.
     */
    public void check() {
        if (phone == null || phone.trim().isEmpty()) {
            if (allowBlank) {
                return;
            }
            throw new KDBizException("phone number must not be blank");
        }
        String text = phone.trim();
        int digits = text.replaceAll("[^0-9]", "").length();
        if (!PHONE.matcher(text).matches() || digits < 6 || digits > 20) {
            throw new KDBizException("not a well-formed phone number: " + text);
        }
    }
}
