/*
 * Stores and reads one user's session and profile values in a single private SharedPreferences
 * file named by USER, through static companion methods that each reopen that file from the given
 * context. Each value has a save/get pair bound to one fixed key; most saves queue the write with
 * apply(), while clearUidOrToken removes the login identifiers with commit(). Getters return 0 for
 * an unset Int key and an empty string for an unset String key, so callers test for "" or 0 rather
 * than null. The class keeps no values in memory of its own, and every call goes back to the
 * preferences file.
 */
package com.valtavia.wxl.recovery.base

import android.content.Context
import android.content.SharedPreferences

/**
 * All members live in the companion object, so callers write Share.getUid(context) without
 * creating an instance.
 */
class Share {
    companion object {
        /**
         * Name of the preferences file that every method here opens in MODE_PRIVATE, so all the
         * keys below share one file and one namespace.
         */
        val USER: String = "user"
        var STATE_USER: String = "state"
        /**
         * Returns 0 when no uid has been saved, and again after clearUidOrToken has removed it.
         */
        fun getUid(context: Context): Int {
            return context.getSharedPreferences(USER, Context.MODE_PRIVATE).getInt("uid", 0)
        }

        fun saveUid(context: Context, uid: Int) {
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences(USER, Context.MODE_PRIVATE).edit()
            editor.putInt("uid", uid)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a getUid right after this already sees the new value.
            editor.apply()
        }

        fun getTeacher(context: Context): Int {
            return context.getSharedPreferences(USER, Context.MODE_PRIVATE)
                .getInt("teacher", 0)
        }

        /**
         * Stores its Int argument under the "teacher" key, which is separate from "uid" despite
         * the parameter name; getTeacher returns 0 when it is unset.
         */
        fun saveTeacher(context: Context, uid: Int) {
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences(USER, Context.MODE_PRIVATE).edit()
            editor.putInt("teacher", uid)
            editor.apply()
        }

        fun getTeacherFlag(context: Context): Int {
            return context.getSharedPreferences(USER, Context.MODE_PRIVATE)
                .getInt("teacherflag", 0)
        }

        /**
         * Uses its own "teacherflag" key, so it never changes the value read by getTeacher.
         */
        fun saveTeacherFlag(context: Context, uid: Int) {
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences(USER, Context.MODE_PRIVATE).edit()
            editor.putInt("teacherflag", uid)
            editor.apply()
        }

        /**
         * toString() turns the nullable platform result into a non-null String; with the ""
         * default an unset key yields "", which FindPwdActivity checks to decide whether to
         * prefill the phone field.
         */
        fun getAccount(context: Context): String {
            return context.getSharedPreferences(USER, Context.MODE_PRIVATE)
                .getString("account", "").toString()
        }

        fun saveAccount(context: Context, uid: String) {
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences(USER, Context.MODE_PRIVATE).edit()
            editor.putString("account", uid)
            editor.apply()
        }

        fun getSign(context: Context): String {
            return context.getSharedPreferences(USER, Context.MODE_PRIVATE).getString("sign", "")
                .toString()
        }

        fun saveSign(context: Context, token: String) {
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences(USER, Context.MODE_PRIVATE).edit()
            editor.putString("sign", token)
            editor.apply()
        }

        /**
         * Returns "" once clearUidOrToken has removed the token.
         */
        fun getToken(context: Context): String {
            return context.getSharedPreferences(USER, Context.MODE_PRIVATE)
                .getString("token", "").toString()
        }

        fun saveToken(context: Context, token: String) {
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences(USER, Context.MODE_PRIVATE).edit()
            editor.putString("token", token)
            editor.apply()
        }

        fun getType(context: Context): String {
            return context.getSharedPreferences(USER, Context.MODE_PRIVATE)
                .getString("type", "").toString()
        }

        fun saveType(context: Context, token: String) {
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences(USER, Context.MODE_PRIVATE).edit()
            editor.putString("type", token)
            editor.apply()
        }

        fun getQQ(context: Context): String {
            return context.getSharedPreferences(USER, Context.MODE_PRIVATE).getString("qq", "")
                .toString()
        }

        fun saveQQ(context: Context, token: String) {
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences(USER, Context.MODE_PRIVATE).edit()
            editor.putString("qq", token)
            editor.apply()
        }

        fun getFirst(context: Context): String {
            return context.getSharedPreferences(USER, Context.MODE_PRIVATE)
                .getString("first", "").toString()
        }

        fun saveFirst(context: Context, token: String) {
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences(USER, Context.MODE_PRIVATE).edit()
            editor.putString("first", token)
            editor.apply()
        }

        /**
         * Removes exactly token, uid and wx_openid in one edit, leaving account, sign, nickname
         * and every other key in place; commit() writes synchronously on the calling thread, so
         * the removal is on disk when this returns, and its boolean result is not read.
         */
        fun clearUidOrToken(context: Context) {
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences(USER, Context.MODE_PRIVATE).edit()
            editor.remove("token")
            editor.remove("uid")
            editor.remove("wx_openid")
            editor.commit()
        }

        /**
         * Stored as an Int under "shareOrLogin"; getShareOrLogin returns 0 when nothing was saved.
         */
        fun saveIsShareOrLogin(context: Context, num: Int) {
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences(USER, Context.MODE_PRIVATE).edit()
            editor.putInt("shareOrLogin", num)
            editor.apply()
        }

        fun getShareOrLogin(context: Context): Int {
            return context.getSharedPreferences(USER, Context.MODE_PRIVATE).getInt("shareOrLogin", 0)
        }

        fun saveWei(context: Context, num: String) {
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences(USER, Context.MODE_PRIVATE).edit()
            editor.putString("wx_openid", num)
            editor.apply()
        }

        /**
         * Returns String? directly instead of converting with toString() as getAccount does; with
         * the "" default, an unset key still reads as "".
         */
        fun getWei(context: Context): String? {
            return context.getSharedPreferences(USER, Context.MODE_PRIVATE).getString("wx_openid", "")
        }
        fun savePay(context: Context, num: String) {
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences(USER, Context.MODE_PRIVATE).edit()
            editor.putString("pay_pwd", num)
            editor.apply()
        }
        /**
         * Like getWei, this returns the nullable String without conversion, and reads "" when the
         * key is unset.
         */
        fun getPay(context: Context): String? {
            return context.getSharedPreferences(USER, Context.MODE_PRIVATE).getString("pay_pwd", "")
        }
        fun saveKefu(context: Context, num: String) {
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences(USER, Context.MODE_PRIVATE).edit()
            editor.putString("kefu", num)
            editor.apply()
        }
        fun getKefu(context: Context): String {
            return context.getSharedPreferences(USER, Context.MODE_PRIVATE).getString("kefu", "").toString()
        }
        fun saveNickname(context: Context, num: String) {
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences(USER, Context.MODE_PRIVATE).edit()
            editor.putString("nickname", num)
            editor.apply()
        }
        fun getNickname(context: Context): String? {
            return context.getSharedPreferences(USER, Context.MODE_PRIVATE).getString("nickname", "")
        }
        fun saveGoods(context: Context, num: String) {
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences(USER, Context.MODE_PRIVATE).edit()
            editor.putString("goods", num)
            editor.apply()
        }
        fun getGoods(context: Context): String? {
            return context.getSharedPreferences(USER, Context.MODE_PRIVATE).getString("goods", "")
        }
        /**
         * saveBo and getBo use the key "bo", which is distinct from the "bao" key used by
         * saveOrder and getOrder, so the two pairs never overwrite each other.
         */
        fun saveBo(context: Context, num: String) {
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences(USER, Context.MODE_PRIVATE).edit()
            editor.putString("bo", num)
            editor.apply()
        }
        fun getBo(context: Context): String? {
            return context.getSharedPreferences(USER, Context.MODE_PRIVATE).getString("bo", "")
        }
        /**
         * The stored key is "bao", not "order", so any other code that reads the order value must
         * use that key or go through getOrder.
         */
        fun saveOrder(context: Context, num: String) {
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences(USER, Context.MODE_PRIVATE).edit()
            editor.putString("bao", num)
            editor.apply()
        }
        fun getOrder(context: Context): String? {
            return context.getSharedPreferences(USER, Context.MODE_PRIVATE).getString("bao", "")
        }
    }

}
