/*
 * Posts local images and videos to an OSS endpoint as multipart form uploads signed with the
 * fields of OssPolicyData. uploadImages gives each path a random key from generateOssKey, sends
 * the files one after another through uploadFile, and keeps only the keys that got a 2xx reply.
 * uploadFile does its blocking OkHttp call on the IO dispatcher and reports a missing file, a
 * non-2xx status or a thrown Exception as false.
 */
package com.example.myapplication2.network

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

object OssUploadHelper {

    /**
     * One client is shared by all uploads: up to 30 s to connect and 120 s each for reading and
     * writing.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /** 根据文件路径生成 OSS key: k/{随机字符串}.{扩展名} */
    fun generateOssKey(filePath: String): String {
        // The length is 8 to 24 inclusive, and each character is one of 62 digits and letters;
        // e.g. "photo.png" may become "k/x9Qb2LmT.png".
        val length = (8..24).random()
        val randomStr = (1..length).map {
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".random()
        }.joinToString("")
        // A file name with no dot gets "jpg"; for "a.tar.gz" the extension is "gz".
        val ext = File(filePath).name.substringAfterLast(".", "jpg")
        return "k/$randomStr.$ext"
    }

    /**
     * 上传单个文件到 OSS（表单上传）
     * @return 是否上传成功
     */
    suspend fun uploadFile(
        ossPolicy: OssPolicyData,
        filePath: String,
        ossKey: String,
        onProgress: ((Int) -> Unit)? = null
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val file = File(filePath)
            if (!file.exists()) {
                println("[OSS] 文件不存在: $filePath")
                return@withContext false
            }

            // The type is chosen by extension alone: avi and mov are also labelled video/mp4, and
            // any other extension, or none, gets image/jpeg.
            val mediaType = when (file.extension.lowercase()) {
                "png" -> "image/png"
                "gif" -> "image/gif"
                "mp4" -> "video/mp4"
                "avi" -> "video/mp4"
                "mov" -> "video/mp4"
                else  -> "image/jpeg"
            }

            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("key", ossKey)
                .addFormDataPart("policy", ossPolicy.policy)
                .addFormDataPart("OSSAccessKeyId", ossPolicy.accessKey)
                .addFormDataPart("signature", ossPolicy.signature)
                .addFormDataPart("Success_Action_Status", "200")
                .addFormDataPart("file", file.name,
                    file.asRequestBody(mediaType.toMediaTypeOrNull()))
                .build()

            val request = Request.Builder()
                .url(ossPolicy.url)
                .post(body)
                .build()

            // execute blocks the thread, which is why the body runs on Dispatchers.IO.
            val response = client.newCall(request).execute()
            val success = response.code in 200..299
            response.close()
            println("[OSS] 上传结果: code=${response.code}, key=$ossKey, success=$success")
            success
        } catch (e: Exception) {
            println("[OSS] 上传异常: ${e.message}")
            e.printStackTrace()
            false
        }
    }

    /**
     * 批量上传多张图片
     * @return 成功的 ossKey 列表
     */
    suspend fun uploadImages(
        ossPolicy: OssPolicyData,
        filePaths: List<String>
    ): List<String> {
        // Uploads run one at a time and failed paths are dropped, so three paths with the second
        // failing give two keys.
        return filePaths.mapNotNull { filePath ->
            val key = generateOssKey(filePath)
            val ok = uploadFile(ossPolicy, filePath, key)
            if (ok) key else null
        }
    }
}
