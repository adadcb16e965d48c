package com.maven.mavenflip.model

import java.io.Serializable

/**
 * An edition. data is the edition's date in milliseconds since the epoch; downloadStatus is the
 * download's percentage, 100 once the edition is stored locally.
 */
class Issue : Serializable {
    var dbId: Int = 0
    var ed: String = ""
    var cd: String? = null
    var idPublish: Int? = null
    var data: Long = 0
    var titulo: String = ""
    var capaedicao: String = ""
    var linkshare: String = ""
    var numero: String = ""
    var downloadStatus: Int = 0
    var acesso: String = ""
    var especial: String = ""
    var pages: List<Page> = ArrayList()
    var indexes: List<Index> = ArrayList()
}
