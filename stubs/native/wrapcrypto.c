/*
 * Stand-in for the native library "wrapcrypto" that com.brivefen.wrap.NativeUtility loads (outside
 * code). Built by the Maven build over Debian's OpenSSL (libssl-dev): pkcs7Verify checks a PEM
 * PKCS#7 signed message against the PEM root certificate it is given and returns the signed content
 * as text, or null when the message does not verify.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/bio.h>
#include <openssl/pem.h>
#include <openssl/pkcs7.h>
#include <openssl/x509.h>

JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs7Verify(
		JNIEnv *env, jclass cls, jstring pkcs7, jstring rootCa)
{
	jstring result = NULL;
	if (pkcs7 == NULL || rootCa == NULL) return NULL;
	const char *p7text = (*env)->GetStringUTFChars(env, pkcs7, NULL);
	const char *catext = (*env)->GetStringUTFChars(env, rootCa, NULL);
	BIO *p7in = BIO_new_mem_buf(p7text, -1);
	BIO *cain = BIO_new_mem_buf(catext, -1);
	BIO *out = BIO_new(BIO_s_mem());
	PKCS7 *p7 = PEM_read_bio_PKCS7(p7in, NULL, NULL, NULL);
	X509 *root = PEM_read_bio_X509(cain, NULL, NULL, NULL);
	X509_STORE *store = X509_STORE_new();
	if (p7 != NULL && root != NULL && X509_STORE_add_cert(store, root) == 1
			&& PKCS7_verify(p7, NULL, store, NULL, out, 0) == 1) {
		char *data = NULL;
		long len = BIO_get_mem_data(out, &data);
		char *text = malloc(len + 1);
		memcpy(text, data, len);
		text[len] = 0;
		result = (*env)->NewStringUTF(env, text);
		free(text);
	}
	X509_STORE_free(store);
	X509_free(root);
	PKCS7_free(p7);
	BIO_free(out);
	BIO_free(cain);
	BIO_free(p7in);
	(*env)->ReleaseStringUTFChars(env, rootCa, catext);
	(*env)->ReleaseStringUTFChars(env, pkcs7, p7text);
	return result;
}
