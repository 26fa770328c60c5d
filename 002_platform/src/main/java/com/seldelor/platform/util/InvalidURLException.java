package com.seldelor.platform.util;

/**
 * A JDBC URL that JDBCDriverURLParser cannot take apart.
 */
public class InvalidURLException extends Exception {

    /**
     * JDBCDriverURLParser's constructor throws this, as the tests show for null and unknown URLs.
     */
    public InvalidURLException(String message) {
        super(message);
    }
}
