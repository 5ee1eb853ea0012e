package com.galbevio.store;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/** SKELETON (to be replaced). */
@Service
public class BackupService {
    public boolean snapshotCapable() { throw new UnsupportedOperationException(); }
    public boolean isRunning() { throw new UnsupportedOperationException(); }
    public Path backupDir() { throw new UnsupportedOperationException(); }
    public String lastAt() { throw new UnsupportedOperationException(); }
    public String lastStatus() { throw new UnsupportedOperationException(); }
    public List<Map<String, Object>> listSnapshots() { throw new UnsupportedOperationException(); }
    public List<Map<String, Object>> listInbox() { throw new UnsupportedOperationException(); }
    public Map<String, Object> runNow() { throw new UnsupportedOperationException(); }
    public byte[] readBackupBytes(String name) { throw new UnsupportedOperationException(); }
    public void deleteBackup(String name) { throw new UnsupportedOperationException(); }
    public Map<String, Object> restoreFile(String name) { throw new UnsupportedOperationException(); }
    public Map<String, Object> restoreIntoCurrent(String name) { throw new UnsupportedOperationException(); }
    public Path receiveInbox(String name, InputStream in) throws IOException { throw new UnsupportedOperationException(); }
}
