/*
 * Keeps a singleton list of accounts that is stored encrypted, as Gson JSON, in files under the
 * app's files directory in ".lanravo_cache". Reads use the most recently modified file in that
 * directory. Writes go to that same file, or to a new randomly named file seeded with its contents
 * when it is missing, not writable or a write fails. The encryption key argument is the device's
 * Settings.Secure.ANDROID_ID. Most public reads reload from disk first, and every write reloads
 * afterwards, so the in-memory list always ends up matching the newest file. A file that can't be
 * read or decrypted is deleted and the list resets to empty.
 */
package com.lanravo.sso.LanravoAccount;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Size;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanravo.crypto.AccountCrypto;
import com.lanravo.util.ContraUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

public class LanravoAccountManager {
    private Context mContext;
    /**
     * Replaced wholesale on every reload, so callers must not hold on to it across calls.
     */
    private ArrayList<LanravoAccount> storedAccounts;
    @SuppressLint("StaticFieldLeak")
    private static LanravoAccountManager instance;
    /**
     * Static and built once in the constructor; if that fails it stays null, every decrypt and
     * encrypt then throws and is caught, reads yield an empty list without deleting the file, and
     * writes are skipped.
     */
    private static AccountCrypto crypt;
    /**
     * A TypeToken keeps the generic element type, which erasure would otherwise lose, so Gson
     * builds LanravoAccount objects.
     */
    private static Type accountListType = new TypeToken<ArrayList<LanravoAccount>>() {}.getType();

    /**
     * New file names are prefix + random UUID + suffix, so a name like ".cache-z<uuid>.txt" does
     * not collide with an existing file.
     */
    private static final String prefix = ".cache-z";
    private static final String suffix = ".txt";

    private LanravoAccountManager( @NonNull Context context ) {
        mContext = context;
        storedAccounts = new ArrayList<>();
		try {
			crypt = new AccountCrypto();
		} catch (Exception e) {
			ContraUtils.log("Accounts", "i", "Cannot initialize crypto library: " + e);
		}
	}

    private File createWritableFile(File storePathFile, File potentiallyWritableFile) {
		File freshlyCreatedFile = new File(storePathFile.getAbsolutePath(), prefix + UUID.randomUUID().toString() + suffix);

    	try {
			// A failed createNewFile is only logged, and the File object is returned anyway.
			freshlyCreatedFile.createNewFile();
		} catch (Exception e) {
			ContraUtils.log("Account", "i", "Unable to create new file: " + freshlyCreatedFile + " exception: " + e);
		}
		
     	// Copies the previous file's content so the new file starts from the latest stored data
     	// before it is overwritten.
     	if (potentiallyWritableFile != null) {
			String content = readFromFile(potentiallyWritableFile);
			if (content != null) writeToFile(freshlyCreatedFile, content);
     	}

		return freshlyCreatedFile;
	}

    private LanravoAccount findByName( @NonNull String name) {
        synchronizeFromFile();
        LanravoAccount retVal = null;
        for (LanravoAccount account: this.storedAccounts) {
            // Matching ignores case; if several stored names match, the last one in the list is
            // returned, and null is returned when none match.
            if (account.getName() != null && account.getName().toLowerCase().equals(name.toLowerCase()))
                retVal = account;
        }
        return retVal;
    }

    /**
     * Later calls swap in the new context and always reload the list from disk.
     */
    public static LanravoAccountManager getInstance( @NonNull Context context) {
        if (instance == null) {
            instance = new LanravoAccountManager(context);
        }
        else {
            instance.mContext = context;
        }
        instance.synchronizeFromFile();
        return instance;
    }

    private File getLastModifiedFile(File storePathFile) {
    	File retVal = null;
    	// listFiles gives null when the directory is missing or unreadable, and an empty array
    	// when it holds no files; both lead to a null result.
    	File[] files = storePathFile.listFiles(); 

    	if (files == null) {
			ContraUtils.log("Accounts", "i", "getLastModifiedFile: Attempted to return the last modified file from a null list");
    		return retVal;
    	} else if (files.length > 0) {
    		if (files.length > 1) {
    			// newest first
    			Arrays.sort(files, new Comparator<File>(){
					public int compare(File f1, File f2) {
						return Long.valueOf(f2.lastModified()).compareTo(
							f1.lastModified());
					}
				});
    		}
			retVal = files[0];
			ContraUtils.log("Account", "i", "getLastModifiedFile: " + retVal.lastModified());
    	}

		return retVal;
    }

    private File getReadableAccountsFile() {
		// get last modified file in the app's own files directory, create if necessary
		// then return for future operation
		File storePathFile = getStorageDirectory();
		File dirFile = new File(storePathFile.getAbsolutePath(), ".lanravo_cache");
		// mkdirs returns false when the directory already exists, so didCreate is normally false
		// after the first run.
		boolean didCreate = dirFile.mkdirs();
    	ContraUtils.log("Account", "i", "get readable file LanravoDirectory, didCreate? " + didCreate);

    	File readableFile = getLastModifiedFile(dirFile);

		// doesn't exist at all, create a first time
		if (readableFile == null) {
			ContraUtils.log("Account", "i", "Readable file does not exist, create: " + readableFile);
			readableFile = createWritableFile(dirFile, null);
		}

		return readableFile;
    }

	private File getStorageDirectory() {
		return mContext.getFilesDir();
	}

    private File getWritableAccountsFile(boolean forceNew) {
		// get last modified file in the app's own files directory, create if necessary
		// then return for future operation
		File storePathFile = getStorageDirectory();
		File dirFile = new File(storePathFile.getAbsolutePath(), ".lanravo_cache");
		boolean didCreate = dirFile.mkdirs();
    	ContraUtils.log("Account", "i", "get writable file LanravoDirectory, didCreate? " + didCreate);

    	File writableFile = getLastModifiedFile(dirFile);

		// missing, not writable, or a new file was asked for: create one
    	if (writableFile == null || !writableFile.canWrite() || forceNew) {
			ContraUtils.log("Account", "i", "Unable to write, or does not exist, create: " + writableFile);
			writableFile = createWritableFile(dirFile, writableFile);
    	}

		return writableFile;
	}

    private String readFromFile(File filetoRead) {
        // The buffer is sized from the file length. On a read failure the file is deleted, but a
        // string is still built from the buffer; the default charset matches the one used by
        // writeToFile.
        byte [] bytes = new byte [ (int) filetoRead.length() ];
        try (FileInputStream fin = new FileInputStream(filetoRead)) {
            fin.read(bytes);
        }
        catch (Exception e) {
        	if (filetoRead.exists()) filetoRead.delete();
            ContraUtils.log("Accounts", "i", "Read exception:" + e + " for file: " + filetoRead);
        }
        return new String(bytes);
    }
    
    private void synchronizeFromFile() {
        File readableFile = getReadableAccountsFile();
    	String rawContent = readFromFile(readableFile);

        try {
            String id =  Settings.Secure.getString( this.mContext.getContentResolver(), Settings.Secure.ANDROID_ID );
            // Decrypt or parse failure deletes this newest file, so the next reload falls back to
            // the next-newest file in the directory.
            rawContent = crypt.decrypt(rawContent, id);
            Gson gson = new Gson();
            storedAccounts = gson.fromJson(rawContent, accountListType);
        } catch (Exception e) {
        	if (crypt != null && readableFile.exists()) readableFile.delete();
            this.storedAccounts = new ArrayList<>();
            ContraUtils.log("Accounts", "i", "Decrypt exception:" + e);
        }
    }
    
    private boolean synchronizeToFile() {
        Gson gson = new Gson();
        String serializedAccounts = gson.toJson(this.storedAccounts);
        // The target file is chosen before encryption, so it may be freshly created even if
        // encryption then fails.
        File writableFile = getWritableAccountsFile(false);

        String encryptedSerializedData = null;
        try {
            String id =  Settings.Secure.getString( this.mContext.getContentResolver(), Settings.Secure.ANDROID_ID );
            encryptedSerializedData = crypt.encrypt(serializedAccounts, id);
        } catch (Exception e) {
			ContraUtils.log("Accounts", "i", "Encrypt exception:" + e);
        }

        if (encryptedSerializedData != null) {
            boolean retVal = writeToFile(writableFile, encryptedSerializedData);
            ContraUtils.log("Accounts", "i", "attempt synchronize write:" + retVal);

            if (!retVal) {
				// recreate
				ContraUtils.log("Accounts", "i", "force create, and rewrite:");
				// The failed write already deleted its file, so a new file is created and seeded
				// from the newest remaining file before being overwritten.
				boolean recreateSuccess = writeToFile(getWritableAccountsFile(true), encryptedSerializedData);
				ContraUtils.log("Accounts", "i", "fall back success? " + recreateSuccess);
            }
        }

        // Reloading replaces in-memory edits that never reached disk with the stored list. The
        // return value reports only that encryption produced data, not that a write succeeded.
        this.synchronizeFromFile();
        return encryptedSerializedData != null;
    }

	private boolean writeToFile(File filetoWrite, String content) {
		try (FileOutputStream fos = new FileOutputStream(filetoWrite)) {
			fos.write(content.getBytes());
		} catch (Exception e) {
			if (filetoWrite.exists()) filetoWrite.delete();
			ContraUtils.log("Accounts", "i", "Write exception:" + e + " for file: " + filetoWrite);
			return false;
		}
		return true;
	}

    public boolean addAccount( @NonNull LanravoAccount lanravoAccount, @NonNull String password) {
        // findByName reloads from disk first, so the account is added to the fresh list; a name
        // already present in any letter case is rejected with false.
        if (!(findByName(lanravoAccount.getName()) == null)) return false;

        lanravoAccount.setPassword(password);
        this.storedAccounts.add(lanravoAccount);

        return synchronizeToFile();
    }

	public LanravoAccount createAccount( @NonNull String accountName, @NonNull String userId, @NonNull Context context) {
        return new LanravoAccount( accountName, userId, context);
    }

    public boolean deleteAccount( @NonNull LanravoAccount lanravoAccount ) {
        boolean retVal = this.storedAccounts.remove(lanravoAccount);
        // The file is rewritten even when nothing was removed, and the sync result is not
        // returned.
        this.synchronizeToFile();
        return retVal;
    }

    public int getAccountCount() {
        // Does not reload, so it counts the list as of the last sync.
        return this.storedAccounts.size();
    }

    public LanravoAccount getAccountForName( @NonNull String name ) {
        return findByName(name);
    }

    @SuppressWarnings("unchecked")
	public ArrayList<LanravoAccount> getAccounts() {
		synchronizeFromFile();
        // ArrayList.clone is shallow: the list is new, but the account objects are the same ones
        // held in storedAccounts.
        return (ArrayList)this.storedAccounts.clone();
    }

    public String getPassword( @NonNull LanravoAccount lanravoAccount ) {
        return lanravoAccount.getPassword();
    }

    public String getUserId( @NonNull LanravoAccount lanravoAccount ) {
        return lanravoAccount.getUserId();
    }

    @SuppressWarnings("unused")
	public boolean renameAccount( LanravoAccount lanravoAccount, @Size(min=1) String newName ) {
        if (lanravoAccount != null) {
        	// The name is set directly, without the duplicate-name check that addAccount performs.
        	lanravoAccount.name = newName;
        	return this.synchronizeToFile();
        } else {
			ContraUtils.log("Accounts", "w", "renameAccount received null for account");
        }
        return false;
    }

    public void setPassword( @NonNull LanravoAccount lanravoAccount, @NonNull String newPassword ) {
        // The sync result is discarded, so a failed save is not reported to the caller.
        lanravoAccount.setPassword( newPassword );
        this.synchronizeToFile();
    }
}
