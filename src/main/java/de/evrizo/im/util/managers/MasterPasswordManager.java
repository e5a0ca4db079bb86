/*
 * Keeps the master password for the whole process and uses it to encrypt and decrypt stored
 * strings through ciphers from Utils.getCipher. A candidate password is accepted when it decrypts
 * a test phrase file in the app's private files folder back to the known phrase. Changing the
 * password re-encrypts the stored TransportSettings values first. Only when that succeeds does it
 * update the cached password and then rewrite the test file, or delete it when the password is
 * removed. A one-shot latch is released on the first accepted password so that waiting threads can
 * go on.
 */
package de.evrizo.im.util.managers;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;

public class MasterPasswordManager {
    private static final MasterPasswordManager instance = new MasterPasswordManager();
    private String                             masterPassword;
    private final static String                testPhrase = "testPhrase";
    /**
     * Built when the class loads, so the application instance must already exist at that point.
     */
    private static String                      testPhraseFilePath = IMplusApp.getInstance().getFilesDir().getPath()
                                                                          + File.separator + testPhrase;

    /**
     * A count of one means the first successful setMasterPasswordIfValid releases every waiter,
     * and later countDown calls have no effect.
     */
    private final static CountDownLatch countDownLatch = new CountDownLatch(1);

    private MasterPasswordManager() {
    }

    public static MasterPasswordManager getInstance() {
        return instance;
    }

    /**
     * A password equal to the cached one is accepted without reading the file. Otherwise it is
     * checked against the test file, and acceptance both caches it and releases the latch.
     */
    public boolean setMasterPasswordIfValid(String masterPassword) {
        boolean result = false;

        if (this.masterPassword != null && masterPassword != null && this.masterPassword.equals(masterPassword)) {
            result = true;
        }
        else {
            try {
                File file = new File(testPhraseFilePath);
                byte[] cryptedPhrase = getBytesFromFile(file);
                Cipher cipher = Utils.getCipher(Cipher.DECRYPT_MODE, masterPassword);
                byte[] decryptedBytes = cipher.doFinal(cryptedPhrase);
                String decryptedPhrase = new String(decryptedBytes);

                if (testPhrase.equals(decryptedPhrase)) result = true;
            }
            catch (GeneralSecurityException ex) {
                // Decrypting with the wrong key usually raises a GeneralSecurityException such as
                // a padding failure, so that case is logged as a wrong password rather than as an
                // error.
                Logger.d("entered Master Password is wrong");
            }
            catch (Exception ex) {
                Logger.e("Error in processing Master Password", ex);
            }

        }

        if (result) {
            this.masterPassword = masterPassword;
            countDownLatch.countDown();
        }

        return result;
    }

    /**
     * @param newPassword
     * @return true - if password is successfully changed (or unchanged), false - if
     *         changing master password failed
     */
    public boolean changeMasterPassword(String newPassword) {
        // An empty new password counts as removing the password.
        if (newPassword != null && newPassword.length() == 0) {
            newPassword = null;
        }

        boolean result = true;
        if (newPassword == null && masterPassword == null) {
            // nothing to do.
        }
        else if (newPassword != null && masterPassword != null && masterPassword.equals(newPassword)) {
            // nothing to do.
        }
        else {
            // decrypt stays null when no password is set, and encrypt stays null when the password
            // is being removed. reencryptValues receives these nulls.
            Cipher decrypt = null;
            Cipher encrypt = null;
            if (masterPassword != null) {
                try {
                    decrypt = Utils.getCipher(Cipher.DECRYPT_MODE, masterPassword);
                }
                catch (Exception ex) {
                    Logger.e("Error creating decrypt cipher", ex);
                }
            }
            FileOutputStream fos = null;
            try {
                byte[] cryptedPhrase = null;
                if (newPassword != null) {
                    encrypt = Utils.getCipher(Cipher.ENCRYPT_MODE, newPassword);
                    cryptedPhrase = encrypt.doFinal(testPhrase.getBytes());
                }
                // The new test phrase is encrypted before this call, so a cipher failure stops the
                // change before any stored value is touched.
                result = TransportSettings.getInstance().reencryptValues(decrypt, encrypt);
                // The cached password and the test phrase file change only if re-encrypting the
                // stored values succeeded.
                if (result) {
                    masterPassword = newPassword;
                    if (newPassword == null) {
                        File file = new File(testPhraseFilePath);
                        if (file.exists() && !file.delete()) {
                            Logger.e("Error deleting test phrase file");
                        }
                    }
                    else {
                        // Overwrites the test file with the phrase encrypted under the new
                        // password.
                        fos = new FileOutputStream(testPhraseFilePath);
                        fos.write(cryptedPhrase);
                    }
                }
            }
            catch (Exception ex) {
                Logger.e("Error changing master password", ex);
                result = false;
            }
            finally {
                if (fos != null) {
                    try {
                        fos.close();
                    }
                    catch (IOException ex) {
                    }
                }
            }
        }

        return result;
    }

    /**
     * Uses the cached password, so it needs an accepted password first. IllegalArgumentException
     * is passed to the caller, while any other failure is logged and yields null.
     */
    public String decryptString(byte[] value) throws IllegalArgumentException {
        String result = null;

        try {
            Cipher cipher = Utils.getCipher(Cipher.DECRYPT_MODE, masterPassword);
            byte[] decryptedBytes = cipher.doFinal(value);
            result = new String(decryptedBytes);
        }
        catch (IllegalArgumentException ex) {
            throw ex;
        }
        catch (Exception ex) {
            Logger.e("Error decrypting string", ex);
        }

        return result;
    }

    /**
     * Mirrors decryptString: IllegalArgumentException is rethrown, and other failures are logged
     * and yield null.
     */
    public byte[] encryptString(String value) throws IllegalArgumentException {      
        byte[] result = null;

        try {
            Cipher cipher = Utils.getCipher(Cipher.ENCRYPT_MODE, masterPassword);
            result = cipher.doFinal(value.getBytes());
        }
        catch (IllegalArgumentException ex) {
            throw ex;
        }
        catch (Exception ex) {
            Logger.e("Error encrypting string", ex);
        }

        return result;
    }

    public boolean isMasterPasswordSet() {
        return masterPassword != null && masterPassword.length() > 0;
    }

    /**
     * Sizes the buffer from the file length and loops because one read may return fewer bytes than
     * asked for. Reaching the end of the file early raises an IOException.
     */
    private static byte[] getBytesFromFile(File file) throws IOException {
        FileInputStream is = new FileInputStream(file);
        long length = file.length();
        byte[] bytes = new byte[(int)length];
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }
        if (offset < bytes.length) {
            is.close();
            throw new IOException("Could not completely read file " + file.getName());
        }
        is.close();
        return bytes;
    }

    public CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }
}
