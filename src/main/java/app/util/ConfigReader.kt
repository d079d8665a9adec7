/*
 * Loads config.properties from the SDK context's assets afresh on each call, closing the stream
 * afterwards, and returns the property stored under the key.
 */
package app.util

import com.bravero.api.CrSdk
import java.util.Properties

object ConfigReader {
    @JvmStatic
    fun getConfigValue(key: String): String {
        val properties = Properties()

        // 获取 assets 目录下的配置文件
        val assetManager = CrSdk.instance.context.assets
        val inputStream = assetManager.open("config.properties")

        // 从配置文件中读取数据
        inputStream.use { properties.load(it) }

        // 根据 key 获取对应的值
        return properties.getProperty(key)
    }
}
