/*
 * AVScannerICAP implements this, sending the whole stream to an ICAP server on each scan.
 */
package com.ibm.tivoli.maximo.antivirus.interfaces;

import java.io.InputStream;

import com.ibm.tivoli.maximo.antivirus.exceptions.AVScannerException;

/**
 * A virus scanner of documents.
 */
public interface AVScanner {

	public AVScannerResult scan(InputStream in) throws AVScannerException;
}
