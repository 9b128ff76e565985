/* placeholder, filled by the obtelin part */
