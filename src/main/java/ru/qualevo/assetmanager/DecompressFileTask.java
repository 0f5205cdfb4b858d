/*
 * Extracts one entry of a JAR file to a path on disk as a Callable task. It writes to path +
 * ".tmp" first and renames that over the target only after the whole entry is copied. Read buffers
 * come from a static concurrent pool shared by all tasks, so concurrent tasks reuse arrays instead
 * of each allocating one, and FreeBuffers empties that pool. The shared ExtractionProgress is
 * polled for cancellation before the task starts and after each read, and is told when the copy of
 * a file entry ends, whether it worked or threw.
 */
package ru.qualevo.assetmanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class DecompressFileTask implements Callable<Object> {

    private final JarFile file;
    private String entry;
    private String path;
    private final int bufferSize;
    private ExtractionProgress progress;
    /**
     * A pooled array keeps the size it was created with, so a task built with one bufferSize may
     * get a buffer made for another length.
     */
    private static ConcurrentLinkedQueue<byte[]> freeBuffers = new ConcurrentLinkedQueue<byte[]>();
    
    //Извлекает буффер из кеша либо создаёт при отсутствии оного
    private static byte [] GetBuffer(int buffer_size){
        byte []buffer = freeBuffers.poll();
        if (buffer == null){
            buffer = new byte[buffer_size];
        }
        return buffer;
    }
    
    //Чистит буфферный пул
    public static void FreeBuffers(){
        freeBuffers.clear();
    }
    
    public DecompressFileTask(JarFile file, String entry, String path, int bufferSize, ExtractionProgress progress) {
        this.file = file;
        this.entry = entry;
        this.path = path;
        this.bufferSize = bufferSize;
        this.progress = progress;
    }

    @Override
    public Object call() throws Exception {
        // Checked before a buffer is taken, so a task cancelled up front touches neither the pool
        // nor the file system.
        if (progress.IsCanceled()){
            throw new CancellationException("Cancelled");
        }
        InputStream is = null;
        FileOutputStream fos = null;
        File file = new File(path);
        boolean success = true;
        byte[] buffer = GetBuffer(bufferSize);
        // Writing to a side file leaves any existing target untouched until the new copy is
        // complete.
        File tmpFile = new File(path + ".tmp");
        JarEntry jarEntry = this.file.getJarEntry(entry);
        if (jarEntry != null){
            if (!jarEntry.isDirectory()){
                try {
                    try{
                        fos = new FileOutputStream(tmpFile,false);
                        is = this.file.getInputStream(jarEntry);
                        //Начинаем поэтапно перезаписывать файл, если прерываем процесс - тогда удаляем tmp-файл
                        int length = is.read(buffer);
                        // Cancellation is polled once per read, so a larger buffer means longer
                        // gaps between checks. On cancel, the existing target file is deleted as
                        // well as the partial tmp file.
                        while (length != -1){
                            if (progress.IsCanceled()){
                                fos.close();
                                is.close();
                                //Файл tmp разбираем
                                if (tmpFile.exists()){
                                    tmpFile.delete();
                                }
                                if (file.exists()){
                                    file.delete();
                                }
                                throw new CancellationException("Cancelled");
                            }
                            fos.write(buffer, 0, length);
                            length = is.read(buffer);   
                        }
                        //Переименуем tmp-файл в настоящий
                        fos.close();
                        is.close();
                        // Nulling the streams after closing them keeps the inner finally from
                        // closing them a second time.
                        fos = null;
                        is = null;
                        // The target is deleted first because how File.renameTo handles an
                        // existing destination depends on the platform.
                        if (file.exists())
                        {
                            file.delete();
                        }
                        success = tmpFile.renameTo(file);
                        if (!success){
                            throw new Exception("Failed to move decompressed file to new location");
                        }
                    }
                    finally{
                        //Прибираем всё за собой
                        if (is != null){
                            is.close();
                        } 
                        if (fos != null){
                            fos.close();
                        }
                    }
                } finally {
                    //Сообщаем о завершении и возвращаем буфер в пул
                    if (progress != null){
                        // Counts this file as finished even when the copy threw, so progress also
                        // advances for failed entries.
                        progress.FileExtracted();
                    }
                    freeBuffers.add(buffer);
                }
            }
            else {
                throw new Exception("Entry is a directory");
            }
        }
        else {
            throw new Exception("Entry not found");
        }
        // The only result is the file on disk; a caller learns of a failure from the thrown
        // exception.
        return null;
    }

}
