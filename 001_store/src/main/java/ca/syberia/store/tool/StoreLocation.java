/*
 * Holds a store's directory and file id, given separately or parsed from one "directory:fileId"
 * string split at its last colon; toString joins them back with a colon.
 */
package ca.syberia.store.tool;

class StoreLocation {
    
    private String m_directory;
    private String m_fileId;
    
    
    
    StoreLocation(String location) {
        parseStoreLocation(location);
    }
    
    StoreLocation(String directory, String fileId) {
        setDirectory(directory);
        setFileId(fileId);
    }
    
    void setDirectory(String directory) {
        m_directory = directory;
    }
    
    String getFileId() {
        return m_fileId;
    }
    
    void setFileId(String fileId) {
        m_fileId = fileId;
    }
    
    String getDirectory() {
        return m_directory;
    }
    
    private void parseStoreLocation(String string) {
        int delimiterIndex = string.lastIndexOf(':');
        // a colon at index 1 is a drive letter unless the path starts with '.'
        if (delimiterIndex < 0 || (delimiterIndex == 1 && string.charAt(0) != '.'))
            delimiterIndex = string.length();
        m_directory = string.substring(0, delimiterIndex).trim();
        // With no colon, delimiterIndex equals the length, so m_fileId stays null; a trailing
        // colon, as in "data:", gives an empty file id.
        if (string.length() > delimiterIndex)
            m_fileId = string.substring(delimiterIndex + 1).trim();
    }
    
    public String toString() {
        return getDirectory() + ':' + getFileId();
    }

}
