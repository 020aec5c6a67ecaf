package com.amazon.alta.h2shared.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;

import java.io.File;
import java.net.URL;
import java.util.Date;

/**
 * Utilities for working with S3.
 */
public final class S3Utils {

    private static final String ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID";
    public static final String HTTP = "http";
    private static final String PICTURE_BUCKET = "HHS-AvatarURI-Write";
    private static final String SECRET_KEY = "YOUR_SECRET_KEY";

    private static final String TAG = Utils.getTag(S3Utils.class);

    private S3Utils() {
        // This should never be called since S3Utils is just used as a repository
        // of related functions.
    }

    /**
     * Get the presigned url for the provided S3 key. This is currently hard coded
     * to the avatar bucket and the expiration time is set to one hour.
     * @param key S3 key
     * @return String url to the S3 photo.
     */
    public static String getPresignedUrl(final String key) {
        // Setup the headers
        final ResponseHeaderOverrides headerOverrides =
            new ResponseHeaderOverrides();
        // Forces the response Content-Type to image/jpeg whatever the object was stored as.
        headerOverrides.setContentType("image/jpeg");

        // Set the presigned URL to expire after one hour.
        final Date expiration = new Date(System.currentTimeMillis() + 1000L * 60 * 60);

        final GeneratePresignedUrlRequest generatePresignedUrlRequest =
            new GeneratePresignedUrlRequest(PICTURE_BUCKET, key);
        // Expiration is an absolute time: now plus 3,600,000 ms, i.e. one hour from this call, not
        // from first use of the URL.
        generatePresignedUrlRequest.setExpiration(expiration);
        generatePresignedUrlRequest.setResponseHeaders(headerOverrides);

        // A fresh client per call, shut down once the URL is built. Presigning is computed locally
        // and needs no network request.
        final AmazonS3Client s3Client = new AmazonS3Client(
            new BasicAWSCredentials(ACCESS_KEY_ID, SECRET_KEY));
        final URL url = s3Client.generatePresignedUrl(generatePresignedUrlRequest);
        s3Client.shutdown();

        return url.toString();
    }

    /**
     * Get the random name to use when uploading the provided file. This will generate a name based
     * on the provided file path and num of random characters requested.
     * @param numRandomCharacters Number of random characters to use in the name.
     * @param filePath Path to the file name that needs to be uploaded.
     * @return String name for the file that will be used by S3 to upload.
     */
    public static String getRandomUploadName(final int numRandomCharacters, final String filePath) {
        // For example, 16 and "/sdcard/a.jpg" give 16 random characters plus ".jpg". A path
        // without an extension still gets the dot, so the name ends in ".".
        return Utils.getRandomString(numRandomCharacters) + "." + Utils.getFileExtension(filePath);
    }

    /**
     * Interface for an S3 Callback that is executed after a photo upload is complete.
     */
    public interface IS3Callback {
        public void onError(String errorMessage);
        public void onSuccess(String name);
    }

    /**
     * Upload an item to S3.
     */
    public static class S3PutObjectTask extends AsyncTask<Void, Void, S3TaskResult> {

        private final IS3Callback mCallback;
        private final String mFilePath;
        private final String mImageName;

        /**
         * Initialize a new S3PutObjectTask.
         * @param filePath Path to the file that will be uploaded.
         * @param imageName Name of the image that will be used to upload to S3. If the imageName
         *                  is null then the name is generated using
         *                  {@link S3Utils#getRandomUploadName(int, String)} based on the provided
         *                  filePath.
         * @param callback Callback that will be executed when the S3 upload is complete.
         */
        public S3PutObjectTask(
                final String filePath,
                final String imageName,
                final IS3Callback callback){
            mCallback = callback;
            mFilePath = filePath;

            if (imageName == null) {
                // With no name given, the name is 16 characters drawn from the 36 allowed by
                // getRandomString, plus the file's extension.
                mImageName = getRandomUploadName(16, filePath);
            }
            else {
                mImageName = imageName;
            }
        }

        @Override
        protected S3TaskResult doInBackground(Void... params) {
            final S3TaskResult result = new S3TaskResult();
            final AmazonS3Client s3Client = new AmazonS3Client(
                new BasicAWSCredentials(ACCESS_KEY_ID, SECRET_KEY));

            // Runs on the background thread. The finally block shuts the client down on both
            // success and failure.
            try {
                s3Client.putObject(PICTURE_BUCKET, mImageName, new File(mFilePath));
                // The name is set only after putObject returns, so a non-null name marks success.
                result.setName(mImageName);
            } catch (Exception exception) {
                // Every exception becomes an error message, which may be null if the exception
                // carries none.
                result.setErrorMessage(exception.getMessage());
            } finally {
                s3Client.shutdown();
            }

            return result;
        }

        @Override
        protected void onPostExecute(S3TaskResult result) {
            // Runs on the UI thread. Success is judged by a non-empty name alone, and exactly one
            // of onSuccess or onError is called.
            final String name = result.getName();
            if(Utils.isNotEmpty(name)) {
                Log.d(TAG, "S3 Uploaded and name is: " + name);
                mCallback.onSuccess(name);
            } else {
                Log.e(TAG, "S3 Upload failed: " + result.getErrorMessage());
                mCallback.onError(result.getErrorMessage());
            }
        }
    }

    /**
     * Container for the data required when an S3 task is completed. Data within this
     * class lets the callback know the name of the uploaded image or if the upload failed.
     */
    private static class S3TaskResult {
        /**
         * doInBackground sets one of these: the name on success, or the error message on failure.
         */
        private String mErrorMessage;
        private String mName;

        /**
         * Get the error message related to this task.
         * @return String error message of this task. If null then this task was successful.
         */
        public String getErrorMessage() {
            return mErrorMessage;
        }

        /**
         * The name of the uploaded S3 file.
         * @return String name of the uploaded file.
         */
        public String getName() {
            return mName;
        }

        /**
         * Set the error message of this task.
         * @param errorMessage String value of the error.
         */
        public void setErrorMessage(final String errorMessage) {
            mErrorMessage = errorMessage;
        }

        /**
         * Set the name of the uploaded file to S3.
         * @param name Name of the uploaded file.
         */
        public void setName(final String name) {
            mName = name;
        }
    }
}
