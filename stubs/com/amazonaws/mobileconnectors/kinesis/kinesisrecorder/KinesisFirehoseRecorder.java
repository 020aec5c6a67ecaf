// Stand-in for the cloud SDK (com.amazonaws.*), the maker's library that no package registry serves here.
// Written from the callers in this project. Records stay on the device; anything sent goes only to an
// endpoint given by a setting (a Java system property) that must name this machine.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.internal.LocalEndpoint;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Records data for delivery streams: each record is appended to its stream's file in the
 * recorder's folder, as long as all files stay within the configured storage size. Submitting
 * posts each stream's records to {@code <endpoint>/<stream>} at the endpoint set in
 * {@value #ENDPOINT_PROPERTY} (this machine) and deletes the file once the post succeeded.
 */
public class KinesisFirehoseRecorder {
    public static final String ENDPOINT_PROPERTY = "firehose.endpoint";
    private static final String SUFFIX = ".records";

    private final File mDirectory;
    private final KinesisRecorderConfig mConfig;
    private final AWSCredentialsProvider mCredentialsProvider;
    private final Regions mRegion;

    public KinesisFirehoseRecorder(final File directory, final Regions region,
            final AWSCredentialsProvider credentialsProvider, final KinesisRecorderConfig config) {
        mDirectory = directory;
        mRegion = region;
        mCredentialsProvider = credentialsProvider;
        mConfig = config;
    }

    public synchronized void saveRecord(final String data, final String streamName) {
        if (data == null || streamName == null) {
            throw new AmazonClientException("data and streamName are required");
        }
        final byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        if (getDiskBytesUsed() + bytes.length > mConfig.getMaxStorageSize()) {
            throw new AmazonClientException("Record storage is full");
        }
        if (!mDirectory.exists() && !mDirectory.mkdirs()) {
            throw new AmazonClientException("Can't create " + mDirectory);
        }
        try (OutputStream out = new FileOutputStream(new File(mDirectory, streamName + SUFFIX), true)) {
            out.write(bytes);
        } catch (final IOException e) {
            throw new AmazonClientException("Can't save record", e);
        }
    }

    public synchronized void submitAllRecords() {
        final URL endpoint = LocalEndpoint.fromSetting(ENDPOINT_PROPERTY);
        if (endpoint == null) {
            throw new AmazonClientException("No delivery endpoint set in " + ENDPOINT_PROPERTY + "; records kept");
        }
        final File[] files = mDirectory.listFiles();
        if (files == null) {
            return;
        }
        for (final File file : files) {
            final String name = file.getName();
            if (!name.endsWith(SUFFIX)) {
                continue;
            }
            final String stream = name.substring(0, name.length() - SUFFIX.length());
            try {
                LocalEndpoint.post(new URL(endpoint, "/" + stream), "text/plain; charset=utf-8",
                        Files.readAllBytes(file.toPath()));
            } catch (final IOException e) {
                throw new AmazonClientException("Can't read records of " + stream, e);
            }
            if (!file.delete()) {
                throw new AmazonClientException("Can't delete submitted records of " + stream);
            }
        }
    }

    public synchronized long getDiskBytesUsed() {
        long total = 0L;
        final File[] files = mDirectory.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file.getName().endsWith(SUFFIX)) {
                    total += file.length();
                }
            }
        }
        return total;
    }
}
