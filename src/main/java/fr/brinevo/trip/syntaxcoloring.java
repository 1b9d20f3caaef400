/*
 * Holds the regular expression source that tripeditor compiles to find the keywords it colors.
 */
package fr.brinevo.trip;

public class syntaxcoloring {
	/**
	 * Every word is one alternative inside a single group with \b on both sides, so only whole
	 * words match. For example, in "sinus" the alternative "sin" matches, but the trailing \b then
	 * fails, so nothing is colored. Matching is case-sensitive because the pattern is compiled
	 * without flags, which is why "Mod"/"mod" and "MAX"/"max" are listed separately. Because "_"
	 * is a word character, "_ALL" matches only where no letter, digit or underscore comes before
	 * it. A new word needs a leading "|" and must go before the closing ")\\b" piece, which has to
	 * stay last.
	 */
	static final String tripkeywords = "\\b(COMPLEX|HERMITE|I|LINEAR|MACRO|MAX|MIN|Mod|NUMDBL|NUMFPMP|NUMQUAD|NUMRAT"
				+"|NUMRATMP|PI|QUADRATIC|REAL|SPLINE|_ALL|_affc|_affdist|_comment|_cpu"
				+"|_echo|_endian|_graph|_hist|_history|_info|_integnum|_language|_mode"
				+"|_modenum|_modenum_prec|_naf_dtour|_naf_icplx|_naf_iprt|_naf_isec"
				+"|_naf_iw|_naf_nulin|_naf_tol|_naf_tp|_path|_quiet|_read|_read_history"
				+"|_time|abs|accum|acos|acosh|affmac|afftab|arg|asin|asinh|atan|atan2"
				+"|atanh|bilan|case|catch|close|cls|coef_ext|coef_num|coef_tab|coef_tabexp"
				+"|conj|cos|cosh|crevar|delete|deriv|det|dim|dimtovnumC|dimtovnumR"
				+"|dimvar|div|do|ecriture|effmac|effmacros|eigenvalues|eigenvectors"
				+"|ell_to_xyz|else|erf|erfc|error|evalnum|exit|exp|extern_display"
				+"|extern_function|extern_lib|extern_type|fac|fft|fi|file_close|file_fullname"
				+"|file_open|file_read|file_readappend|file_readmsg|file_write"
				+"|file_writemsg|for|freqa|freqareson|gnuplot|grace|help|histogram"
				+"|i|if|ifft|imag|imax|imin|include|inf|int|integ|integnum|integnumfcn"
				+"|integral|interpol|iternum|lecture|log|log10|macro|macro_optargs"
				+"|maple|maple_get|maple_put|mathematica|mathematica_get|mathematica_put"
				+"|max|mem|min|mod|msg|naf|naftab|naftab2|nint|off|on|pause|pi|plot"
				+"|plotf|plotps|plotps_end|plotreset|print|private|prod|public|quit"
				+"|random|read|readappend|readbin|real|replot|reset|resize|rest_env"
				+"|return|reversevnum|sauve_c|sauve_fortran|sauve_ml|sauve_tex|save_env"
				+"|scscp_close|scscp_connect|scscp_delete|scscp_execute|scscp_get"
				+"|scscp_put|select|sertrig|sign|sin|sinh|size|sort|sqrt|stat|step"
				+"|stop|str|struct|sum|sup|switch|tabvar|tan|tanh|then|time_l|time_s"
				+"|time_t|to|transposevnum|try|typeof|vartrip|vnumC|vnumR|vnumtodim"
				+"|while|write|writebin|writes|xyz_to_ell"

				//Generic additional functions
				+"|intersectvnum|unionvnum"

				//Lapack functions
				+"|lapack_dgesv|lapack_dgbsv|lapack_dgtsv"
				+"|lapack_zgesv|lapack_zgbsv|lapack_zgtsv"
				+"|lapack_dposv|lapack_dpbsv|lapack_dptsv"
				+"|lapack_zposv|lapack_zpbsv|lapack_zptsv"
				+"|lapack_dsysv|lapack_zhesv|lapack_zsysv"
				+"|lapack_dgels|lapack_dgelss|lapack_dgglse|lapack_dggglm"
				+"|lapack_zgels|lapack_zgelss|lapack_zgglse|lapack_zggglm"
				+"|lapack_dgesvd|lapack_dgesdd|lapack_zgesvd|lapack_zgesdd"
				+"|lapack_dgeqrf|lapack_dgeqlf|lapack_zgeqrf|lapack_zgeqlf|lapack_dgerqf"
				+"|lapack_dsyev|lapack_dsbev|lapack_dstev|lapack_zheev|lapack_zhbev"
				+"|lapack_dsygv|lapack_zhegv"
				+"|lapack_dgeev|lapack_dgees"
				+"|lapack_zgeev|lapack_dggev|lapack_dgges"

				// SCSCP functions
				+"|nameof"
				+"|scscp_disable_cd|scscp_map_macroassymbolcd|scscp_runserver"

				//Extra
				+"|identitymatrix|transposematrix|invertmatrix|matrixR|matrixC"

				//Trip specific calls
				+"|POLY|POLP|POLYV|POLPV"
				+")\\b";
}
